// Stand-in for AndroidX Fragment's FragmentManager under its shrunk name H_2 (not served by the
// registries here): its host t, its parent fragment v, its lifecycle dispatcher l, and the logging
// check F, on android.util.Log.
package androidx.fragment.app;

import android.util.Log;

public class H_2 {

    /** The lifecycle callbacks dispatcher. */
    public FragmentLifecycleCallbacksDispatcher l;
    /** The host. */
    public FragmentHostCallback t;
    /** The parent fragment, or null at the top. */
    public q_2 v;

    /** isLoggingEnabled: whether FragmentManager logs at level. */
    public static boolean F(int level) {
        return Log.isLoggable("FragmentManager", level);
    }
}
