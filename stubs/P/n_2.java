// Stand-in for AndroidX Core's TextViewCompat.Api24Impl under the shrunk name P.n_2 (not served by
// the registries here), on android.icu.text.DecimalFormatSymbols.
package P;

import android.icu.text.DecimalFormatSymbols;

import java.util.Locale;

public final class n_2 {

    private n_2() {
    }

    /** DecimalFormatSymbols.getInstance. */
    public static DecimalFormatSymbols a(Locale locale) {
        return DecimalFormatSymbols.getInstance(locale);
    }
}
