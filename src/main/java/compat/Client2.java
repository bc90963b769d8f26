package compat;

import android.view.WindowInsets;

import graphics.EdgeInsets;

/**
 * Stands in for AndroidX Core's WindowInsetsCompat.Impl: the insets of one dispatch, read by type
 * mask (the masks are the platform's WindowInsets.Type bits).
 */
public class Client2 {
    public final WindowInsets insets;

    public Client2(WindowInsets insets) {
        this.insets = insets;
    }

    public EdgeInsets getInsets(int typeMask) {
        return EdgeInsets.of(insets.getInsets(typeMask));
    }
}
