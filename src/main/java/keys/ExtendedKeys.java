package keys;

/**
 * A store and the store queries of the config actions.
 */
public final class ExtendedKeys {
    public static final BundleKey storeIdKey = StoreKeys.ID;
    public static final BundleKey nameKey = StoreKeys.NAME;
    public static final BundleKey acquirerStoreIdKey = new BundleKey("acquirerStoreId", String.class);
    public static final BundleKey addressKey = new BundleKey("address", String.class);
    public static final BundleKey zipKey = new BundleKey("zip", String.class);
    public static final BundleKey cityKey = new BundleKey("city", String.class);
    public static final BundleKey countryKey = new BundleKey("country", String.class);
    public static final BundleKey phoneKey = new BundleKey("phone", String.class);
    public static final BundleKey businessRegistrationNumberKey = new BundleKey("businessRegistrationNumber", String.class);
    public static final BundleKey flagKey = new BundleKey("immutable", Boolean.class);
    public static final BundleKey limitKey = new BundleKey("timeZone", String.class);
    public static final BundleKey offsetKey = new BundleKey("query", String.class);
    public static final BundleKey enabledKey = new BundleKey("linked", Boolean.class);
    public static final BundleKey countKey = new BundleKey("count", Integer.class);

    private ExtendedKeys() {
    }
}
