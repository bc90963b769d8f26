package view;

import android.view.View;

import compat.InsetsListener;
import compat.WindowInsetsData;

/**
 * Stands in for AndroidX Core's ViewCompat.setOnApplyWindowInsetsListener, on the platform View.
 */
public final class ViewInsets {
    private ViewInsets() {
    }

    /** A null listener removes the view's listener. */
    public static void setInsetsListener(View view, InsetsListener listener) {
        if (listener == null) {
            view.setOnApplyWindowInsetsListener(null);
            return;
        }
        view.setOnApplyWindowInsetsListener((target, insets) -> {
            WindowInsetsData result = listener.onApplyInsets(target, new WindowInsetsData(insets));
            return result != null ? result.toWindowInsets() : null;
        });
    }
}
