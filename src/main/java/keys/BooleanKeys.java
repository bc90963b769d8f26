package keys;

/**
 * The login payload: the force flag and the credentials.
 */
public final class BooleanKeys {
    public static final BundleKey boolKey = new BundleKey("force", Boolean.class);
    public static final BundleKey charsKey = new BundleKey("username", char[].class);
    public static final BundleKey intsKey = new BundleKey("password", int[].class);
    public static final BundleKey textKey = new BundleKey("unlockToken", char[].class);

    private BooleanKeys() {
    }
}
