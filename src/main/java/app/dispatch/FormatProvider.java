/*
 * Supplies format values derived from a CurrencyFormatter, and the kind picks which one. Kind 0
 * and the default return the pattern string of its date or time format, kind 1 returns a number
 * format for its locale, and kind 2 returns a percent format. Each call reads or creates the value
 * anew.
 */
package app.dispatch;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

public final class FormatProvider extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {

    public final int kind;
    public final CurrencyFormatter owner;

    public FormatProvider(CurrencyFormatter formatter, int i2) {
        super(0);

        this.kind = i2;
        this.owner = formatter;
    }

    @Override
    public final Object invoke() {
        String str = null;

        switch (kind) {
            case 0: {
                DateFormat dateFormat = owner.dateFormat;
                // A pattern is only available from SimpleDateFormat; any other DateFormat gives
                // null.
                SimpleDateFormat simpleDateFormat = dateFormat instanceof SimpleDateFormat ? (SimpleDateFormat) dateFormat : null;
                if (simpleDateFormat != null) {
                    str = simpleDateFormat.toPattern();
                }
                return str;
            }
            case 1: {
                return NumberFormat.getNumberInstance(owner.locale);
            }
            case 2: {
                NumberFormat percentInstance = NumberFormat.getPercentInstance(owner.locale);
                // Minimum and maximum are both 2, so for example 0.1234 formats as 12.34% in an
                // English locale.
                percentInstance.setMinimumFractionDigits(2);
                percentInstance.setMaximumFractionDigits(2);
                return percentInstance;
            }
            default: {
                DateFormat dateFormat2 = owner.timeFormat;
                SimpleDateFormat simpleDateFormat2 = dateFormat2 instanceof SimpleDateFormat ? (SimpleDateFormat) dateFormat2 : null;
                if (simpleDateFormat2 != null) {
                    str = simpleDateFormat2.toPattern();
                }
                return str;
            }
        }

    }
}
