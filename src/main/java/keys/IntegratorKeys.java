package keys;

/**
 * The integrator section.
 */
public final class IntegratorKeys {
    public static final BundleKey id = new BundleKey("id", String.class);
    public static final BundleKey merchant = new BundleKey("merchant", String.class);
    public static final BundleKey secret = new BundleKey("secret", int[].class);
    public static final BundleKey environment = new BundleKey("environment", String.class);

    private IntegratorKeys() {
    }
}
