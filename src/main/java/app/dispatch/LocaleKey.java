/*
 * Holds a locale plus language and country codes, normalized so that null or blank becomes null
 * and anything else is uppercased with Locale.ROOT. Equality and hashing use all three normalized
 * parts. Iteration walks a Set<String> that a kotlin.Lazy built from ProxyCall(3, this) supplies
 * on first use.
 */
package app.dispatch;

import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import client.internal.ProxyCall;

public final class LocaleKey implements Iterable<String>, kotlin.jvm.internal.markers.KMappedMarker {
    public final Locale locale;
    public final String language;
    public final String country;
    public final Object publication;

    public LocaleKey(String str, String str2, final Locale locale) {
        this.locale = locale;
        String uppercase;
        if (str != null) {
            // Strings for which kotlin.text.StringsKt.isBlank holds are stored as null, just like a missing value.
            if (kotlin.text.StringsKt.isBlank(str)) {
                str = null;
            }
            if (str != null) {
                // Locale.ROOT keeps the result independent of the device locale. There is no
                // trimming, so "de" gives "DE" but " de " gives " DE ".
                uppercase = str.toUpperCase(Locale.ROOT);
            } else {
                uppercase = null;
            }
        } else {
            uppercase = null;
        }
        this.language = uppercase;

        String countryUppercase = null;
        if (str2 != null) {
            // Same rule as language: "  " becomes null, "at" becomes "AT".
            if (kotlin.text.StringsKt.isBlank(str2)) {
                str2 = null;
            }
            if (str2 != null) {
                countryUppercase = str2.toUpperCase(Locale.ROOT);
            }
        }
        this.country = countryUppercase;

        // PUBLICATION lets threads racing on first access each compute the set, but only the first
        // finished value is kept and returned to all of them.
        this.publication = kotlin.LazyKt.lazy(kotlin.LazyThreadSafetyMode.PUBLICATION, new ProxyCall(3, this));
    }

    @Override
    public final boolean equals(final Object o) {
        if (!(o instanceof LocaleKey)) {
            return false;
        }
        if (this == o) {
            return true;
        }
        final LocaleKey localeKey = (LocaleKey)o;
        // Because the parts are normalized, ("de", " ", loc) equals ("DE", null, loc).
        return kotlin.jvm.internal.Intrinsics.areEqual(this.language, localeKey.language) && kotlin.jvm.internal.Intrinsics.areEqual(this.country, localeKey.country) && kotlin.jvm.internal.Intrinsics.areEqual(this.locale, localeKey.locale);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(this.language, this.country, this.locale);
    }

    @Override
    public final Iterator<String> iterator() {
        return ((Set<String>) ((kotlin.Lazy) this.publication).getValue()).iterator();
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("(");
        sb.append(this.language);
        sb.append(",");
        sb.append(this.country);
        sb.append(",");
        sb.append(this.locale);
        sb.append(")");
        return sb.toString();
    }
}
