// Stand-in for AndroidX AppCompat's SupportActionModeWrapper.CallbackWrapper under the shrunk name
// androidx.emoji2.text.v_2 (not served by the registries here): holds the platform
// android.view.ActionMode.Callback and hands it one ModeWrapper per AppCompat mode.
package androidx.emoji2.text;

import android.content.Context;
import android.view.ActionMode;

import actionmode.ModeHandle;
import actionmode.ModeWrapper;
import collection.IndexedMap;

import java.util.ArrayList;

public class v_2 {

    /** The wrapped platform callback (an android.view.ActionMode.Callback). */
    public final Object g;
    /** The context the wrappers are made with. */
    public final Object h;
    /** The wrappers made so far. */
    public final ArrayList<ModeWrapper> i = new ArrayList<>();
    /** Platform menus by the menus they wrap. */
    public final IndexedMap j = new IndexedMap(0);

    public v_2(Context context, ActionMode.Callback callback) {
        this.h = context;
        this.g = callback;
    }

    /** The platform wrapper of mode, made on first use. */
    public ModeWrapper e(ModeHandle mode) {
        for (ModeWrapper wrapper : i) {
            if (wrapper != null && wrapper.mode == mode) {
                return wrapper;
            }
        }
        ModeWrapper wrapper = new ModeWrapper((Context) h, mode);
        i.add(wrapper);
        return wrapper;
    }
}
