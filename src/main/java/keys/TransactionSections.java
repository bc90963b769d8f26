package keys;

import android.os.PersistableBundle;

/**
 * The sections of a message's transaction section.
 */
public final class TransactionSections {
    public static final BundleKey session = new BundleKey("session", PersistableBundle.class);
    public static final BundleKey descriptor = new BundleKey("descriptor", PersistableBundle.class);
    public static final BundleKey integrator = new BundleKey("integrator", PersistableBundle.class);
    public static final BundleKey time = new BundleKey("time", PersistableBundle.class);
    public static final BundleKey activity = new BundleKey("activity", PersistableBundle.class);
    public static final BundleKey request = new BundleKey("request", PersistableBundle.class);
    public static final BundleKey capabilities = new BundleKey("capabilities", PersistableBundle.class);

    private TransactionSections() {
    }
}
