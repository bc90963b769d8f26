// Stand-in for AndroidX AppCompat's TintInfo under the shrunk name app.bundle.T0_2 (not served by
// the registries here): a tint list and mode, and whether each was set.
package app.bundle;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;

public class T0_2 {

    public ColorStateList a;
    public PorterDuff.Mode b;
    /** The mode b was set. */
    public boolean c;
    /** The list a was set. */
    public boolean d;
}
