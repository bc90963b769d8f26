package keyboard;

import android.view.View;

/**
 * Stands in for AndroidX Core's SoftwareKeyboardControllerCompat: the view whose window shows the
 * soft keyboard.
 */
public class KeyboardController {
    public final View view;
    public final int kind;

    public KeyboardController(View view, int kind) {
        this.view = view;
        this.kind = kind;
    }
}
