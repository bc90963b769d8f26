package keys;

import android.os.PersistableBundle;

/**
 * Entries of the request section and of a message payload. A RequestInfo is written under the
 * upper-case keys (the request section gives them other names).
 */
public final class PayloadKeys {
    // RequestInfo
    public static final BundleKey POS_TYPE = new BundleKey("posType", String.class);
    public static final BundleKey MESSAGE_KEY = new BundleKey("messageKey", Integer.class);
    public static final BundleKey SESSION_ID = new BundleKey("sessionId", String.class);
    public static final BundleKey REQUEST_ID = new BundleKey("requestId", String.class);
    public static final BundleKey TIMESTAMP = new BundleKey("timestamp", Long.class);
    public static final BundleKey RANGE = new BundleKey("range", PersistableBundle.class);
    public static final BundleKey EXPIRY = new BundleKey("expiry", Long.class);
    public static final BundleKey PRIORITY = new BundleKey("priority", Integer.class);

    // the request section
    public static final BundleKey id = REQUEST_ID;
    public static final BundleKey messageKey = MESSAGE_KEY;
    public static final BundleKey code = POS_TYPE;
    public static final BundleKey name = SESSION_ID;
    public static final BundleKey label = TIMESTAMP;
    public static final BundleKey attributes = RANGE;
    public static final BundleKey flags = EXPIRY;
    public static final BundleKey reference = PRIORITY;
    public static final BundleKey status = new BundleKey("status", String.class);
    public static final BundleKey locale = new BundleKey("locale", String.class);
    public static final BundleKey processingUpdates = new BundleKey("processingUpdates", Boolean.class);
    public static final BundleKey serviceStale = new BundleKey("serviceStale", Boolean.class);
    public static final BundleKey switchBackTimeout = new BundleKey("switchBackTimeout", Long.class);
    public static final BundleKey hasCapabilities = new BundleKey("hasCapabilities", Boolean.class);
    public static final BundleKey LOCALE = locale;
    public static final BundleKey AMOUNT_ISO_CODES = new BundleKey("amountIsoCodes", Boolean.class);
    public static final BundleKey BATCH_TYPE = new BundleKey("batchType", String.class);
    // the receipt option of a transaction request (a Tier's name; LOCAL: the receipt with the transaction)
    public static final BundleKey RECEIPT = new BundleKey("receipt", String.class);

    // sections of the transaction section as a session reads them
    public static final BundleKey optionsKey = TransactionSections.request;
    public static final BundleKey sourceKey = TransactionSections.descriptor;

    // the login state of a client
    public static final BundleKey clientIdKey = new BundleKey("clientId", String.class);
    public static final BundleKey versionKey = new BundleKey("version", Integer.class);
    public static final BundleKey descriptorKey = new BundleKey("descriptor", String.class);
    public static final BundleKey authenticatedKey = new BundleKey("authenticated", Boolean.class);
    public static final BundleKey lockedKey = new BundleKey("locked", Boolean.class);
    public static final BundleKey terminalIdKey = new BundleKey("terminalId", String.class);
    public static final BundleKey acquirerKey = new BundleKey("acquirer", String.class);

    private PayloadKeys() {
    }
}
