package compat;

import android.view.View;

/**
 * Stands in for AndroidX Core's SoftwareKeyboardControllerCompat.Impl30: the view whose window's
 * insets controller shows and hides the keyboard.
 */
public class CompatView {
    public final View view;
    public final int kind;

    public CompatView(View view, int kind) {
        this.view = view;
        this.kind = kind;
    }
}
