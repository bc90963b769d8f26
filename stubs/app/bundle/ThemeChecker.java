// Stand-in for the context check of AndroidX AppCompat's TintContextWrapper under the shrunk name
// app.bundle.ThemeChecker (not served by the registries here).
package app.bundle;

import android.content.Context;

public final class ThemeChecker {

    private ThemeChecker() {
    }

    /** A widget needs a context to be made with. */
    public static void checkContext(Context context) {
        if (context == null) {
            throw new NullPointerException("context == null");
        }
    }
}
