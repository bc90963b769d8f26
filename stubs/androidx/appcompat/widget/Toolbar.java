// Stand-in for AndroidX AppCompat's Toolbar (not served by the registries here):
// the platform android.widget.Toolbar under the name that the code and layouts use.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
