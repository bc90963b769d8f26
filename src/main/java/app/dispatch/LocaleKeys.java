/*
 * Returns the shared EMPTY key when language and country are both null or blank and the locale is
 * null, and a new LocaleKey otherwise.
 */
package app.dispatch;

import java.util.Locale;

public abstract class LocaleKeys {
    public static final LocaleKey EMPTY = new LocaleKey(null, null, null);

    public static final LocaleKey of(final String language, final String country, final Locale locale) {
        if (language == null || kotlin.text.StringsKt.isBlank(language)) {
            if (country == null || kotlin.text.StringsKt.isBlank(country)) {
                if (locale == null) {
                    return EMPTY;
                }
            }
        }
        return new LocaleKey(language, country, locale);
    }
}
