package keys;

import android.os.PersistableBundle;

/**
 * A failure in a bundle.
 */
public final class BundleKeys2 {
    public static final BundleKey CODE = new BundleKey("code", Integer.class);
    public static final BundleKey DETAILED_CODE = new BundleKey("detailedCode", Integer.class);
    public static final BundleKey RAW_CODE = new BundleKey("rawCode", Integer.class);
    public static final BundleKey MESSAGE = new BundleKey("message", String.class);
    public static final BundleKey LABEL = new BundleKey("label", String.class);
    public static final BundleKey ORIGIN = new BundleKey("origin", String.class);
    public static final BundleKey ATTEMPTS = new BundleKey("attempts", Integer.class);
    public static final BundleKey REQUEST = new BundleKey("request", PersistableBundle.class);
    public static final BundleKey LOCALE = new BundleKey("detail", PersistableBundle.class);

    private BundleKeys2() {
    }
}
