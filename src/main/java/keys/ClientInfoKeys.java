package keys;

/**
 * A ClientInfo.
 */
public final class ClientInfoKeys {
    public static final BundleKey NAME = new BundleKey("name", String.class);
    public static final BundleKey VERSION = new BundleKey("version", String.class);
    public static final BundleKey PACKAGE_NAME = new BundleKey("packageName", String.class);
    public static final BundleKey VENDOR = new BundleKey("vendor", String.class);
    public static final BundleKey BUILD = new BundleKey("build", String.class);
    public static final BundleKey PLATFORM = new BundleKey("platform", String.class);
    public static final BundleKey TYPE = new BundleKey("type", Integer.class);

    private ClientInfoKeys() {
    }
}
