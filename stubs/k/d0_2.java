// Stand-in for AndroidX AppCompat's AppCompatTextView under the shrunk name k.d0_2 (not served by
// the registries here): the platform android.widget.TextView.
package k;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class d0_2 extends TextView {

    public d0_2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
