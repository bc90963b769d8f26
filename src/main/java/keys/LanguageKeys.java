package keys;

/**
 * A language.
 */
public final class LanguageKeys {
    public static final BundleKey CODE = new BundleKey("code", String.class);
    public static final BundleKey NAME = new BundleKey("name", String.class);
    public static final BundleKey LANGUAGE_TAG = new BundleKey("languageTag", String.class);
    public static final BundleKey DISPLAY_NAME = new BundleKey("displayName", String.class);

    private LanguageKeys() {
    }
}
