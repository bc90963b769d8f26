// Stand-in for AndroidX AppCompat's ThemeUtils.checkAppCompatTheme under the shrunk name
// app.bundle.RetryAction (not served by the registries here): logs when the view's theme lacks the
// colour attributes that the widget's tints are drawn from.
package app.bundle;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.Log;
import android.view.View;

public final class RetryAction {

    private RetryAction() {
    }

    public static void apply(View view, Context context) {
        TypedArray array = context.obtainStyledAttributes(new int[] {android.R.attr.colorPrimary});
        try {
            if (!array.hasValue(0)) {
                Log.e("ThemeUtils", "View " + view.getClass() + " is an AppCompat widget that can only be used with a "
                        + "theme that sets colorPrimary.");
            }
        } finally {
            array.recycle();
        }
    }
}
