package keys;

/**
 * The chunk range of a list in the capabilities (the same keys as RangeKeys).
 */
public final class ChunkKeys {
    public static final BundleKey size = RangeKeys.START;
    public static final BundleKey offset = RangeKeys.POSITION;
    public static final BundleKey total = RangeKeys.END;
    public static final BundleKey truncated = RangeKeys.PARTIAL;
    public static final BundleKey complete = RangeKeys.COMPLETE;
    public static final BundleKey order = RangeKeys.DIRECTION;
    public static final BundleKey consistent = RangeKeys.ENABLED;

    private ChunkKeys() {
    }
}
