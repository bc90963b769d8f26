/*
 * Turns an amount held in a currency's minor units into display text for one locale.
 * formatCurrency resolves a locale that has a country through effectiveLocale and formats with
 * that locale's currency NumberFormat. It then swaps the locale's own currency symbol for the
 * requested currency's code or symbol, and tidies the spacing. Instances compare and hash by
 * locale alone.
 */
package app.dispatch;

import core.ActionCallback;
import text.Strings;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CurrencyFormatter {
    public static final ConcurrentHashMap cache = new ConcurrentHashMap();

    public final Locale locale;

    public final DateFormat dateFormat;

    public final DateFormat timeFormat;

    public final ActionCallback options;

    public final String defaultCountry;

    // Falls back to the system country, then to the default country, when the locale has none.
    public static final Locale effectiveLocale(CurrencyFormatter currencyFormatter) {
        Locale locale = currencyFormatter.locale;
        String country = locale.getCountry();
        if (country != null && !kotlin.text.StringsKt.isBlank(country)) {
            return locale;
        }
        String country2 = Locale.getDefault().getCountry();
        // Both the locale and the system default may lack a country, so the constant
        // defaultCountry is the last resort; the language of the formatter's locale is kept in
        // every case.
        if (country2 == null || kotlin.text.StringsKt.isBlank(country2)) {
            country2 = currencyFormatter.defaultCountry;
        }
        return new Locale(locale.getLanguage(), country2);
    }

    public final String format(long amount, Currency currency, Integer num) {
        return formatCurrency(amount, currency, num);
    }

    public final String formatCurrency(long amount, Currency currency, Integer num) {
        int intValue;
        Locale locale = effectiveLocale(this);
        int defaultFractionDigits = currency.getDefaultFractionDigits();
        NumberFormat currencyInstance = NumberFormat.getCurrencyInstance(locale);
        currencyInstance.setMaximumFractionDigits(defaultFractionDigits);
        if (num != null) {
            intValue = num.intValue();
        } else {
            // no display mode given: show the currency code
            intValue = 1;
        }
        String str = "";
        // Mode 1 picks the currency code (e.g. USD) and mode 2 the currency's symbol as seen from
        // the effective locale. Any other mode leaves str empty, so the locale's symbol is later
        // replaced by nothing.
        String currencyCode = intValue != 1 ? intValue != 2 ? null : currency.getSymbol(effectiveLocale(this)) : currency.getCurrencyCode();
        if (currencyCode != null) {
            str = currencyCode;
        }
        Currency currency2 = Currency.getInstance(locale);
        String symbol = currency2 != null ? currency2.getSymbol(locale) : null;
        if (symbol == null) {
            symbol = str;
        }
        // Scales the minor-unit amount: 12345 with 2 default fraction digits becomes 123.45, and
        // with 0 digits stays 12345.0.
        String format = currencyInstance.format(amount / Math.pow(10.0d, defaultFractionDigits));
        // NumberFormat can emit the no-break space (char 160), which Java's \s does not match, so
        // it becomes a plain space before the whitespace clean-up below.
        String replace = format.replace((char) 160, ' ');
        // Replacement is skipped only when mode is not 1 and the chosen text already equals the
        // locale's symbol. Text longer than one character is padded, so $123.45 with code USD
        // becomes ' USD 123.45' until the final trim.
        if (intValue == 1 || !symbol.equals(str)) {
            replace = kotlin.text.StringsKt.replace(replace, symbol, str.length() > 1 ? Strings.wrap(" ", str, " ") : str, false);
        }
        // Parenthesised negatives can leave padding against the brackets, e.g. '( USD 5.00)';
        // spaces just inside each bracket are removed, giving '(USD 5.00)'.
        if (amount < 0L && kotlin.text.StringsKt.startsWith(replace, "(", false)) {
            Pattern compile = Pattern.compile("\\(\\s+");
            Matcher matcher = compile.matcher(replace);
            String replaceAll = matcher.replaceAll("(");
            Pattern compile2 = Pattern.compile("\\s+\\)");
            Matcher matcher2 = compile2.matcher(replaceAll);
            replace = matcher2.replaceAll(")");
        }
        Pattern compile3 = Pattern.compile("\\s+");
        Matcher matcher3 = compile3.matcher(replace);
        String replaceAll3 = matcher3.replaceAll(" ");
        return kotlin.text.StringsKt.trim(replaceAll3).toString();
    }

    @Override
    public final boolean equals(Object obj) {
        // Only the locale is compared, matching hashCode; the date and time formats are built from
        // it and options is not compared.
        if (!(obj instanceof CurrencyFormatter)) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        Locale locale = ((CurrencyFormatter) obj).locale;
        return kotlin.jvm.internal.Intrinsics.areEqual(this.locale, locale);
    }

    @Override
    public final int hashCode() {
        return this.locale.hashCode();
    }

    @Override
    public final String toString() {
        return locale.toString();
    }

    public CurrencyFormatter(Locale locale) {
        ActionCallback p = new ActionCallback(3);
        DateFormat dateFormat = DateFormat.getDateInstance(2, locale);
        DateFormat timeFormat = DateFormat.getTimeInstance(3, locale);
        this.locale = locale;
        this.dateFormat = dateFormat;
        this.timeFormat = timeFormat;
        this.options = p;
        kotlin.LazyThreadSafetyMode lazyOf = kotlin.LazyThreadSafetyMode.NONE;
        // lazy values are created but not kept
        kotlin.LazyKt.lazy(lazyOf, new FormatterInitializer(this, 1));
        kotlin.LazyKt.lazy(lazyOf, new FormatterInitializer(this, 2));
        defaultCountry = "dk";
        kotlin.LazyKt.lazy(lazyOf, new FormatterInitializer(this, 0));
        kotlin.LazyKt.lazy(lazyOf, new FormatterInitializer(this, 3));
    }
}
