package keys;

/**
 * The descriptor section: who sends the message (the app and its SDK).
 */
public final class DescriptorKeys {
    public static final BundleKey clientId = new BundleKey("clientId", String.class);
    public static final BundleKey appId = new BundleKey("appId", String.class);
    public static final BundleKey appName = new BundleKey("appName", String.class);
    public static final BundleKey appVersion = new BundleKey("appVersion", String.class);
    public static final BundleKey appPackage = new BundleKey("appPackage", String.class);
    public static final BundleKey installId = new BundleKey("installId", String.class);
    public static final BundleKey deviceId = new BundleKey("deviceId", String.class);
    public static final BundleKey sdkName = new BundleKey("sdkName", String.class);
    public static final BundleKey sdkVersion = new BundleKey("sdkVersion", String.class);
    public static final BundleKey major = new BundleKey("major", Integer.class);
    public static final BundleKey minor = new BundleKey("minor", Integer.class);
    public static final BundleKey suffix = new BundleKey("suffix", String.class);
    public static final BundleKey revision = new BundleKey("revision", Integer.class);

    private DescriptorKeys() {
    }
}
