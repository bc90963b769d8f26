package compat;

import android.view.View;

/**
 * Stands in for AndroidX Core's OnApplyWindowInsetsListener: handles the insets dispatched to a
 * view and returns the insets that remain.
 */
public interface InsetsListener {
    WindowInsetsData onApplyInsets(View view, WindowInsetsData insets);
}
