package keys;

/**
 * A ChunkRange in a bundle: chunk, start, explicit end, capped, last, rank (as an ordinal index)
 * and forward.
 */
public final class RangeKeys {
    public static final BundleKey START = new BundleKey("chunk", Integer.class);
    public static final BundleKey POSITION = new BundleKey("start", Integer.class);
    public static final BundleKey END = new BundleKey("end", Integer.class);
    public static final BundleKey PARTIAL = new BundleKey("capped", Boolean.class);
    public static final BundleKey COMPLETE = new BundleKey("last", Boolean.class);
    public static final BundleKey DIRECTION = new BundleKey("rank", Integer.class);
    public static final BundleKey ENABLED = new BundleKey("forward", Boolean.class);

    private RangeKeys() {
    }
}
