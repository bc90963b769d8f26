package compat;

import android.animation.Animator;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Stands in for AndroidX Core's ViewPropertyAnimatorCompat: the platform ViewPropertyAnimator of a
 * view that may be gone by the time it is called.
 */
public class ViewAnimation {
    public final WeakReference<View> view;

    public ViewAnimation(View view) {
        this.view = new WeakReference<>(view);
    }

    public ViewAnimation alpha(float value) {
        View target = view.get();
        if (target != null) {
            target.animate().alpha(value);
        }
        return this;
    }

    public void cancel() {
        View target = view.get();
        if (target != null) {
            target.animate().cancel();
        }
    }

    public ViewAnimation setListener(Animator.AnimatorListener listener) {
        View target = view.get();
        if (target != null) {
            target.animate().setListener(listener);
        }
        return this;
    }
}
