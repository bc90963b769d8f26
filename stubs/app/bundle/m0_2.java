// Stand-in for AndroidX AppCompat's DrawableUtils under the shrunk name app.bundle.m0_2 (not served
// by the registries here).
package app.bundle;

import android.graphics.drawable.Drawable;

public final class m0_2 {

    private m0_2() {
    }

    /**
     * fixDrawable: works around drawable state bugs of platform versions before API 29; there is
     * nothing to fix on the platform that runs here, so the drawable is left as it is.
     */
    public static void a(Drawable drawable) {
    }
}
