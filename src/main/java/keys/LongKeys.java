package keys;

/**
 * A Renbeza key: its name, type, expiry and the key bytes.
 */
public final class LongKeys {
    public static final BundleKey firstKey = new BundleKey("name", String.class);
    public static final BundleKey secondKey = new BundleKey("type", String.class);
    public static final BundleKey longKey = new BundleKey("expires", Long.class);
    public static final BundleKey payloadKey = new BundleKey("key", byte[].class);

    private LongKeys() {
    }
}
