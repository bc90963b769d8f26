package keys;

/**
 * The time section of a reply: the server's time source, its send time and the time of
 * reference.
 */
public final class ErrorKeys {
    public static final BundleKey source = new BundleKey("source", String.class);
    public static final BundleKey time = TimeKeys.timestamp;
    public static final BundleKey reference = new BundleKey("reference", Long.class);

    private ErrorKeys() {
    }
}
