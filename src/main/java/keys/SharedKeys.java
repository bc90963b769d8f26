package keys;

/**
 * The value of a payload: a reply's result, or a single value sent.
 */
public final class SharedKeys {
    public static final BundleKey anyKey = new BundleKey("value", Object.class);
    public static final BundleKey resultKey = anyKey;

    private SharedKeys() {
    }
}
