package insets;

import android.view.View;
import android.view.WindowInsets;

import compat.WindowInsetsData;
import graphics.EdgeInsets;

/**
 * Insets listeners by kind. Kind 9 pads the view by the system bars, so that its content stays
 * clear of them; the insets pass on unconsumed.
 */
public final class InsetsListener implements compat.InsetsListener {
    public final int kind;

    public InsetsListener(int kind) {
        this.kind = kind;
    }

    @Override
    public WindowInsetsData onApplyInsets(View view, WindowInsetsData insets) {
        switch (kind) {
            case 9: {
                EdgeInsets bars = insets.impl.getInsets(WindowInsets.Type.systemBars());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return insets;
            }
            default:
                return insets;
        }
    }
}
