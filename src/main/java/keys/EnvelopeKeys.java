package keys;

/**
 * The transaction sections of a reply as the connection reads them: sdk is the sender's
 * descriptor, body its request section.
 */
public final class EnvelopeKeys {
    public static final BundleKey sdk = TransactionSections.descriptor;
    public static final BundleKey body = TransactionSections.request;
    public static final BundleKey time = TransactionSections.time;
    public static final BundleKey capabilities = TransactionSections.capabilities;

    private EnvelopeKeys() {
    }
}
