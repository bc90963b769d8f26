package keys;

/**
 * A merchant.
 */
public final class MerchantKeys {
    public static final BundleKey ID = new BundleKey("id", String.class);
    public static final BundleKey NAME = new BundleKey("name", String.class);
    public static final BundleKey ALIAS = new BundleKey("alias", String.class);
    public static final BundleKey ADDRESS = new BundleKey("address", String.class);
    public static final BundleKey CITY = new BundleKey("city", String.class);
    public static final BundleKey POSTAL_CODE = new BundleKey("postalCode", String.class);
    public static final BundleKey COUNTRY = new BundleKey("country", String.class);
    public static final BundleKey PHONE = new BundleKey("phone", String.class);
    public static final BundleKey EMAIL = new BundleKey("email", String.class);
    public static final BundleKey WEBSITE = new BundleKey("website", String.class);
    public static final BundleKey ACTIVE = new BundleKey("active", Boolean.class);

    private MerchantKeys() {
    }
}
