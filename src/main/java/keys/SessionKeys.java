package keys;

/**
 * The session section, and the chunk range of a list (the same keys as RangeKeys).
 */
public final class SessionKeys {
    public static final BundleKey id = new BundleKey("id", String.class);
    public static final BundleKey logSessionId = new BundleKey("logSessionId", String.class);
    public static final BundleKey startKey = RangeKeys.START;
    public static final BundleKey rankKey = RangeKeys.POSITION;
    public static final BundleKey endKey = RangeKeys.END;
    public static final BundleKey cappedKey = RangeKeys.COMPLETE;
    public static final BundleKey explicitEndKey = RangeKeys.PARTIAL;
    public static final BundleKey forwardKey = RangeKeys.ENABLED;
    public static final BundleKey chunkKey = RangeKeys.DIRECTION;

    private SessionKeys() {
    }
}
