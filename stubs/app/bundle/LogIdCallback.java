// Stand-in for AndroidX AppCompat's AppCompatEditText under the shrunk name app.bundle.LogIdCallback
// (not served by the registries here): the platform android.widget.EditText.
package app.bundle;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class LogIdCallback extends EditText {

    public LogIdCallback(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
