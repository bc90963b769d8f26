package keys;

/**
 * The time section: when the sender sent the message.
 */
public final class TimeKeys {
    public static final BundleKey timestamp = new BundleKey("timestamp", Long.class);

    private TimeKeys() {
    }
}
