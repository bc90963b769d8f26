package keys;

/**
 * A card scheme.
 */
public final class SchemeKeys {
    public static final BundleKey ID = new BundleKey("id", Integer.class);
    public static final BundleKey NAME = new BundleKey("name", String.class);

    private SchemeKeys() {
    }
}
