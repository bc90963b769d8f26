package keys;

/**
 * An application id as BundleHelper.toAid reads it (app.model.AidImpl): ID the AID, NAME its name,
 * DESCRIPTION its scheme.
 */
public final class ProviderKeys {
    public static final BundleKey ID = new BundleKey("id", String.class);
    public static final BundleKey NAME = new BundleKey("name", String.class);
    public static final BundleKey DESCRIPTION = new BundleKey("description", String.class);

    private ProviderKeys() {
    }
}
