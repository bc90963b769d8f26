package keys;

/**
 * Bytes in a bundle (stored as an int array).
 */
public final class ByteArrayKeys {
    public static final BundleKey bytesKey = new BundleKey("bytes", byte[].class);

    private ByteArrayKeys() {
    }
}
