// Stand-in for AndroidX AppCompat's AppCompatBackgroundHelper under the shrunk name
// app.bundle.BackgroundTintHelper (not served by the registries here): the view's background tint,
// applied through the platform View.setBackgroundTintList / setBackgroundTintMode.
package app.bundle;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;

public class BackgroundTintHelper {

    public final View view;
    private final T0_2 tint = new T0_2();

    public BackgroundTintHelper(View view) {
        this.view = view;
    }

    /** The platform view reads android:backgroundTint and backgroundTintMode itself. */
    public void loadFromAttributes(AttributeSet attrs, int defStyleAttr) {
        applyTint();
    }

    public ColorStateList getTintList() {
        return tint.d ? tint.a : null;
    }

    public PorterDuff.Mode getTintMode() {
        return tint.c ? tint.b : null;
    }

    public void setTintList(ColorStateList list) {
        tint.a = list;
        tint.d = true;
        applyTint();
    }

    public void setTintMode(PorterDuff.Mode mode) {
        tint.b = mode;
        tint.c = true;
        applyTint();
    }

    /** A new background drawable keeps the tint that was set. */
    public void onBackgroundChanged() {
        applyTint();
    }

    public void onBackgroundResource(int resId) {
        applyTint();
    }

    public void applyTint() {
        if (view.getBackground() == null) {
            return;
        }
        if (tint.d && view.getBackgroundTintList() != tint.a) {
            view.setBackgroundTintList(tint.a);
        }
        if (tint.c && view.getBackgroundTintMode() != tint.b) {
            view.setBackgroundTintMode(tint.b);
        }
    }
}
