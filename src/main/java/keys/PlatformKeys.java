package keys;

import android.os.PersistableBundle;

/**
 * The platform section of a payload, which holds its bytes under ByteArrayKeys.
 */
public final class PlatformKeys {
    public static final BundleKey nameKey = new BundleKey("platform", PersistableBundle.class);

    private PlatformKeys() {
    }
}
