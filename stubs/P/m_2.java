// Stand-in for AndroidX Core's TextViewCompat.Api23Impl under the shrunk name P.m_2 (not served by
// the registries here), on the platform android.widget.TextView.
package P;

import android.widget.TextView;

public final class m_2 {

    private m_2() {
    }

    /** getBreakStrategy. */
    public static int a(TextView view) {
        return view.getBreakStrategy();
    }

    /** getHyphenationFrequency. */
    public static int d(TextView view) {
        return view.getHyphenationFrequency();
    }
}
