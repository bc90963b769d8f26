package view;

import android.view.View;
import android.view.Window;

import compat.CompatBase;
import keyboard.KeyboardController;

/**
 * Stands in for AndroidX Core's WindowInsetsControllerCompat.Impl20/23/26: the system bar
 * appearance through the decor view's system UI visibility flags.
 */
public class InsetsControllerLegacy extends CompatBase {
    public final Window window;
    public final KeyboardController keyboard;

    public InsetsControllerLegacy(Window window, KeyboardController keyboard) {
        this.window = window;
        this.keyboard = keyboard;
    }

    @SuppressWarnings("deprecation")
    private void setFlag(int flag, boolean set) {
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(set ? flags | flag : flags & ~flag);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void setLightStatusBars(boolean light) {
        setFlag(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, light);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void setLightNavigationBars(boolean light) {
        setFlag(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, light);
    }
}
