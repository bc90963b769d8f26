// Stand-in for AndroidX AppCompat's AppCompatImageHelper under the shrunk name
// app.holder.ImageViewHelper (not served by the registries here): the image tint of an ImageView,
// applied through the platform ImageView.setImageTintList / setImageTintMode.
package app.holder;

import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.bundle.T0_2;
import app.bundle.m0_2;

public class ImageViewHelper {

    /** The image view (an ImageView). */
    public final Object view;
    /** The image tint set through the support setters (a T0_2), or null. */
    public Object tintInfo;
    /** The level that the current drawable carried when it was set. */
    public int level;

    public ImageViewHelper(ImageView view) {
        this.view = view;
    }

    /** The platform view reads android:src, tint and tintMode itself; the drawable is fixed up. */
    public void loadFromAttributes(AttributeSet attrs, int defStyleAttr) {
        Drawable drawable = ((ImageView) view).getDrawable();
        if (drawable != null) {
            m0_2.a(drawable);
        }
        applyTint();
    }

    public void applyTint() {
        ImageView imageView = (ImageView) view;
        Drawable drawable = imageView.getDrawable();
        if (drawable != null) {
            m0_2.a(drawable);
        }
        T0_2 tint = (T0_2) tintInfo;
        if (drawable == null || tint == null) {
            return;
        }
        if (tint.d && imageView.getImageTintList() != tint.a) {
            imageView.setImageTintList(tint.a);
        }
        if (tint.c && imageView.getImageTintMode() != tint.b) {
            imageView.setImageTintMode(tint.b);
        }
    }
}
