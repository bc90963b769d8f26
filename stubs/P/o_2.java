// Stand-in for AndroidX Core's TextViewCompat.Api28Impl under the shrunk name P.o_2 (not served by
// the registries here), on the platform android.widget.TextView.
package P;

import android.icu.text.DecimalFormatSymbols;
import android.text.PrecomputedText;
import android.widget.TextView;

public final class o_2 {

    private o_2() {
    }

    /** getDigitStrings. */
    public static String[] b(DecimalFormatSymbols symbols) {
        return symbols.getDigitStrings();
    }

    /** getTextMetricsParams. */
    public static PrecomputedText.Params c(TextView view) {
        return view.getTextMetricsParams();
    }

    /** setFirstBaselineToTopHeight. */
    public static void d(TextView view, int firstBaselineToTopHeight) {
        view.setFirstBaselineToTopHeight(firstBaselineToTopHeight);
    }
}
