package appcompat;

import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupWindow;

import actionmode.ModeHandle;
import compat.ViewAnimation;

/**
 * Stands in for AndroidX AppCompat's AppCompatDelegateImpl: the window and the views that show the
 * current action mode, and the fade that hides them.
 */
public class Callback {
    public final Window window;
    public ViewGroup subDecor;
    /** The action mode bar, shown in subDecor or in modePopup. */
    public View modeView;
    public PopupWindow modePopup;
    public Runnable showPopupRunnable;
    public ViewAnimation fadeAnimation;
    public ModeHandle actionMode;

    public Callback(Window window) {
        this.window = window;
    }

    /** Called once the action mode has ended (actionMode is null by then); a hook for subclasses. */
    public void onActionModeFinished() {
    }
}
