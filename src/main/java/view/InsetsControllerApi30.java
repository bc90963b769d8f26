package view;

import android.view.Window;
import android.view.WindowInsetsController;

import compat.CompatBase;
import keyboard.KeyboardController;

/**
 * Stands in for AndroidX Core's WindowInsetsControllerCompat.Impl30: the system bar appearance
 * through the window's platform WindowInsetsController.
 */
public class InsetsControllerApi30 extends CompatBase {
    public final WindowInsetsController controller;
    public final KeyboardController keyboard;
    public Window window;

    public InsetsControllerApi30(WindowInsetsController controller, KeyboardController keyboard) {
        this.controller = controller;
        this.keyboard = keyboard;
    }

    @Override
    public void setLightStatusBars(boolean light) {
        int flag = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
        controller.setSystemBarsAppearance(light ? flag : 0, flag);
    }

    @Override
    public void setLightNavigationBars(boolean light) {
        int flag = WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
        controller.setSystemBarsAppearance(light ? flag : 0, flag);
    }
}
