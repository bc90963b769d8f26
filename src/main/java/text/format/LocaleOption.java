/*
 * Option labelled locale at rank 5 that parses a locale tag. Blank input throws.
 */
package text.format;

import java.util.Locale;

import text.BinaryFormat;
import strings.StringCompare;

public final class LocaleOption extends Option {
    public final Locale locale;

    public LocaleOption(String s) {
        super(5, 0, "locale");

        if (BinaryFormat.isBlank(s)) {
            throw new IllegalArgumentException();
        }

        // Underscores become hyphens, so en_US parses like the tag en-US. Locale.forLanguageTag
        // does not throw on ill-formed tags; it keeps what it can parse.
        Locale forLanguageTag = Locale.forLanguageTag(StringCompare.replace(s, "_", "-"));
        this.locale = forLanguageTag;
    }

    @Override // text.format.Option
    public final String toString() {
        return super.toString() + "=" + this.locale;
    }
}
