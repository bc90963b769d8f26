package keys;

import android.os.PersistableBundle;

/**
 * The capabilities section of a reply.
 */
public final class CapabilityKeys {
    public static final BundleKey newDevice = new BundleKey("newDevice", Boolean.class);
    public static final BundleKey authenticated = PayloadKeys.authenticatedKey;
    public static final BundleKey privileges = new BundleKey("privileges", String[].class);
    public static final BundleKey applicationIds = new BundleKey("applicationIds", PersistableBundle.class);
    public static final BundleKey schemes = new BundleKey("schemes", PersistableBundle.class);
    public static final BundleKey scheme = new BundleKey("scheme", Integer.class);
    public static final BundleKey terminalId = PayloadKeys.terminalIdKey;
    public static final BundleKey store = new BundleKey("store", PersistableBundle.class);
    public static final BundleKey locales = new BundleKey("locales", String[].class);
    public static final BundleKey currencies = new BundleKey("currencies", String[].class);
    public static final BundleKey processor = new BundleKey("processor", PersistableBundle.class);
    public static final BundleKey merchant = new BundleKey("merchant", PersistableBundle.class);
    public static final BundleKey cancellationInterval = new BundleKey("cancellationInterval", Long.class);

    private CapabilityKeys() {
    }
}
