// Stand-in for AndroidX AppCompat's AppCompatResources.getDrawable (not served here), under the
// name the code uses; the platform Context loads the drawable.
package support;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class Lazies {
    private Lazies() {
    }

    public static Drawable loadDrawable(Context context, int resId) {
        return context.getDrawable(resId);
    }
}
