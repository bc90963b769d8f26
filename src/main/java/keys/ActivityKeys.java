package keys;

/**
 * The activity section: the caller and the activity that the payment app returns to.
 */
public final class ActivityKeys {
    public static final BundleKey caller = new BundleKey("caller", String.class);
    public static final BundleKey className = new BundleKey("className", String.class);
    public static final BundleKey packageName = new BundleKey("packageName", String.class);
    public static final BundleKey token = new BundleKey("token", String.class);

    private ActivityKeys() {
    }
}
