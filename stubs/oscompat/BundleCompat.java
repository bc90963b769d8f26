// Stands in for AndroidX Core's androidx.core.os.BundleCompat (its typed parcelable lookup), under
// the shrunk name that the code uses; built on android.os.Bundle.
package oscompat;

import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;

public final class BundleCompat {

    private BundleCompat() {
    }

    /**
     * The parcelable under key when it is of the given class, else null.
     */
    @SuppressWarnings({"deprecation", "unchecked"})
    public static <T> T getParcelable(Bundle bundle, String key, Class<T> type) {
        if (Build.VERSION.SDK_INT >= 34) {
            return bundle.getParcelable(key, type);
        }
        Parcelable value = bundle.getParcelable(key);
        return type.isInstance(value) ? (T) value : null;
    }
}
