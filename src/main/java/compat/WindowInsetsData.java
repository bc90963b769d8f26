package compat;

import android.view.WindowInsets;

/**
 * Stands in for AndroidX Core's WindowInsetsCompat: the platform WindowInsets of one dispatch,
 * read through impl.
 */
public class WindowInsetsData {
    public final Client2 impl;

    public WindowInsetsData(WindowInsets insets) {
        this.impl = new Client2(insets);
    }

    @SuppressWarnings("deprecation")
    public int getSystemWindowInsetBottom() {
        return impl.insets.getSystemWindowInsetBottom();
    }

    public WindowInsets toWindowInsets() {
        return impl.insets;
    }
}
