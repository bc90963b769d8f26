package compat;

import android.view.View;

/**
 * Stands in for AndroidX Core's ViewCompat.requestApplyInsets, on the platform View.
 */
public final class TransactionTypeConstant {
    private TransactionTypeConstant() {
    }

    public static void requestApplyInsets(View view) {
        view.requestApplyInsets();
    }
}
