package appcompat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewParent;

import app.holder.StateHolder;
import compat.TransactionTypeConstant;

/**
 * Stands in for AndroidX AppCompat's fade listeners of the action mode view. Kind 2 ends the fade
 * out started when an action mode is destroyed (owner is that mode's StateHolder, whose secondary
 * is the Callback): the mode view is hidden, its popup dismissed, and the insets asked for again.
 */
public final class FadeListener extends AnimatorListenerAdapter {
    public final int kind;
    public final Object owner;

    public FadeListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        switch (kind) {
            case 2: {
                Callback callback = (Callback) ((StateHolder) owner).secondary;
                callback.modeView.setVisibility(View.GONE);
                if (callback.modePopup != null) {
                    callback.modePopup.dismiss();
                } else {
                    ViewParent parent = callback.modeView.getParent();
                    if (parent instanceof View) {
                        TransactionTypeConstant.requestApplyInsets((View) parent);
                    }
                }
                if (callback.fadeAnimation != null) {
                    callback.fadeAnimation.setListener(null);
                }
                callback.fadeAnimation = null;
                if (callback.subDecor != null) {
                    TransactionTypeConstant.requestApplyInsets(callback.subDecor);
                }
                break;
            }
            default:
                break;
        }
    }
}
