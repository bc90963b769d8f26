package keys;

/**
 * A store as BundleHelper.readTransaction reads it (app.model.StoreImpl). The names are those that
 * the store writer of ConfigActionMarshaller uses (ExtendedKeys): ALIAS is the acquirer store id,
 * POSTAL_CODE the zip, EMAIL the business registration number, WEBSITE the time zone id and ACTIVE
 * the store's flag.
 */
public final class MerchantKeys {
    public static final BundleKey ID = ExtendedKeys.storeIdKey;
    public static final BundleKey NAME = ExtendedKeys.nameKey;
    public static final BundleKey ALIAS = ExtendedKeys.acquirerStoreIdKey;
    public static final BundleKey ADDRESS = ExtendedKeys.addressKey;
    public static final BundleKey CITY = ExtendedKeys.cityKey;
    public static final BundleKey POSTAL_CODE = ExtendedKeys.zipKey;
    public static final BundleKey COUNTRY = ExtendedKeys.countryKey;
    public static final BundleKey PHONE = ExtendedKeys.phoneKey;
    public static final BundleKey EMAIL = ExtendedKeys.businessRegistrationNumberKey;
    public static final BundleKey WEBSITE = ExtendedKeys.limitKey;
    public static final BundleKey ACTIVE = ExtendedKeys.flagKey;

    private MerchantKeys() {
    }
}
