package keys;

/**
 * A version sent as separate major and minor entries.
 */
public final class VersionKeys {
    public static final BundleKey majorKey = DescriptorKeys.major;
    public static final BundleKey minorKey = DescriptorKeys.minor;

    private VersionKeys() {
    }
}
