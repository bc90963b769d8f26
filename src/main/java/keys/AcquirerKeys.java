package keys;

/**
 * An acquirer.
 */
public final class AcquirerKeys {
    public static final BundleKey ID = new BundleKey("id", String.class);
    public static final BundleKey NAME = new BundleKey("name", String.class);
    public static final BundleKey PROCESSOR = new BundleKey("processor", String.class);

    private AcquirerKeys() {
    }
}
