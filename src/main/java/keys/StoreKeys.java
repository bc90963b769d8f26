package keys;

/**
 * A payment service provider as BundleHelper.readMerchant reads it (app.model.PaymentServiceProviderImpl).
 */
public final class StoreKeys {
    public static final BundleKey ID = new BundleKey("storeId", String.class);
    public static final BundleKey NAME = new BundleKey("name", String.class);

    private StoreKeys() {
    }
}
