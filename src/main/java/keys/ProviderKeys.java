package keys;

/**
 * A payment service provider.
 */
public final class ProviderKeys {
    public static final BundleKey ID = new BundleKey("id", String.class);
    public static final BundleKey NAME = new BundleKey("name", String.class);
    public static final BundleKey DESCRIPTION = new BundleKey("description", String.class);

    private ProviderKeys() {
    }
}
