package keys;

/**
 * The payload entries of the transaction actions (what a payment, refund, lookup... asks for) and
 * of the transactions, batches and receipts that answer them. app.transaction.CsvWriter writes the
 * requests and reads the answers. Nested parts use the keys of their readers in BundleHelper: a
 * scheme SchemeKeys, an acquirer AcquirerKeys, a store MerchantKeys, an AID ProviderKeys, a card
 * token's provider StoreKeys, an error context the "code", "message" and "locale" entries. A list
 * holds its items under "0-", "1-"... (BundleHelper.getIndexed), its size under COUNT and its
 * chunk range under the RangeKeys.
 */
public final class TransactionKeys {
    // arguments of the actions
    public static final BundleKey AMOUNT = new BundleKey("amount", Long.class);
    public static final BundleKey CURRENCY = new BundleKey("currency", String.class);
    public static final BundleKey SCHEME = new BundleKey("scheme", android.os.PersistableBundle.class);
    public static final BundleKey POS_REFERENCE = new BundleKey("posReferenceNumber", String.class);
    public static final BundleKey STORE_CARD = new BundleKey("storeCard", String.class);
    public static final BundleKey SURCHARGE = new BundleKey("surcharge", Boolean.class);
    public static final BundleKey REQUEST_ID = new BundleKey("requestId", String.class);
    public static final BundleKey BATCH_NUMBER = new BundleKey("batchNumber", String.class);
    public static final BundleKey ORIGIN = new BundleKey("origin", String.class);
    public static final BundleKey ENTITY = new BundleKey("entity", String.class);

    // a transaction (besides AMOUNT, CURRENCY, SCHEME, POS_REFERENCE, REQUEST_ID, BATCH_NUMBER, ENTITY)
    public static final BundleKey ID = new BundleKey("id", String.class);
    public static final BundleKey TYPE = new BundleKey("type", String.class);
    public static final BundleKey STATE = new BundleKey("state", String.class);
    public static final BundleKey DATE = new BundleKey("date", Long.class);
    public static final BundleKey SURCHARGE_AMOUNT = new BundleKey("surchargeAmount", Long.class);
    public static final BundleKey TERMINAL_ID = new BundleKey("terminalId", String.class);
    public static final BundleKey BATCH_TYPE = new BundleKey("batchType", String.class);
    public static final BundleKey AUDIT_NUMBER = new BundleKey("auditNumber", String.class);
    public static final BundleKey STORE_ID = new BundleKey("storeId", Long.class);
    public static final BundleKey ACQUIRER_STORE_ID = new BundleKey("acquirerStoreId", String.class);
    public static final BundleKey STORE = new BundleKey("store", android.os.PersistableBundle.class);
    public static final BundleKey ACQUIRER = new BundleKey("acquirer", android.os.PersistableBundle.class);
    public static final BundleKey PROCESSOR = new BundleKey("processor", String.class);
    public static final BundleKey AID = new BundleKey("aid", android.os.PersistableBundle.class);
    public static final BundleKey PARTIAL_PAN = new BundleKey("partialPan", String.class);
    public static final BundleKey PAR = new BundleKey("par", String.class);
    public static final BundleKey CVM = new BundleKey("cvm", String.class);
    public static final BundleKey CARD_TOKEN = new BundleKey("cardToken", android.os.PersistableBundle.class);
    public static final BundleKey CARD_STORED = new BundleKey("cardStored", Boolean.class);
    public static final BundleKey LOYALTY_TOKEN = new BundleKey("loyaltyToken", android.os.PersistableBundle.class);
    public static final BundleKey RECEIPT_TOKEN = new BundleKey("receiptToken", android.os.PersistableBundle.class);
    public static final BundleKey ERROR = new BundleKey("error", android.os.PersistableBundle.class);
    // the receipt asked for with the transaction (PayloadKeys.RECEIPT), as a receipt is written
    public static final BundleKey RECEIPT = new BundleKey("receipt", android.os.PersistableBundle.class);
    // a token (card, loyalty or receipt token) and a card token's payment service provider
    public static final BundleKey TOKEN = new BundleKey("token", String.class);
    public static final BundleKey PROVIDER = new BundleKey("provider", android.os.PersistableBundle.class);

    // a batch (besides BATCH_NUMBER, BATCH_TYPE, DATE and CURRENCY); AMOUNT is its total
    // a receipt (besides REQUEST_ID, ENTITY, ACQUIRER, STORE, SCHEME, RECEIPT_TOKEN)
    public static final BundleKey TEMPLATE_ID = new BundleKey("templateId", String.class);
    public static final BundleKey TEMPLATE = new BundleKey("template", String.class);
    public static final BundleKey FIELDS = new BundleKey("fields", android.os.PersistableBundle.class);
    public static final BundleKey ROWS = new BundleKey("rows", Integer.class);
    public static final BundleKey MIN_WIDTH = new BundleKey("minWidth", Integer.class);
    public static final BundleKey LOCALE = new BundleKey("locale", String.class);

    // the number of items of a list
    public static final BundleKey COUNT = new BundleKey("s", Integer.class);

    private TransactionKeys() {
    }
}
