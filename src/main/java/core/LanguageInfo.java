package core;

import java.util.Locale;
import java.util.Objects;

/**
 * A language the Renbeza app offers: its code, its name and its locale.
 */
public final class LanguageInfo {
    public final String code;
    public final String name;
    public final Locale locale;

    public LanguageInfo(String code, String name, Locale locale) {
        this.code = code;
        this.name = name;
        this.locale = locale;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof LanguageInfo)) {
            return false;
        }
        LanguageInfo that = (LanguageInfo) other;
        return Objects.equals(code, that.code) && Objects.equals(name, that.name) && Objects.equals(locale, that.locale);
    }

    @Override
    public int hashCode() {
        return Objects.hash(code, name, locale);
    }

    @Override
    public String toString() {
        return code + ":" + name + ":" + locale;
    }
}
