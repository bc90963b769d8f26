package keys;

/**
 * The value of a payload sent without a marshaller (the same key as SharedKeys.anyKey).
 */
public final class ValueKeys {
    public static final BundleKey value = SharedKeys.anyKey;

    private ValueKeys() {
    }
}
