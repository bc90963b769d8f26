package app.dispatch;

import java.text.DateFormat;
import java.text.NumberFormat;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * The formats a CurrencyFormatter derives from its locale, by kind: 0 currency amounts in its
 * effective locale, 1 date and time together, 2 plain numbers, 3 percentages.
 */
public final class FormatterInitializer extends Lambda implements Function0 {
    public final CurrencyFormatter owner;
    public final int kind;

    public FormatterInitializer(CurrencyFormatter owner, int kind) {
        super(0);
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                return NumberFormat.getCurrencyInstance(CurrencyFormatter.effectiveLocale(owner));
            case 1:
                return DateFormat.getDateTimeInstance(2, owner.options.style, owner.locale);
            case 2:
                return NumberFormat.getNumberInstance(owner.locale);
            default:
                return NumberFormat.getPercentInstance(owner.locale);
        }
    }
}
