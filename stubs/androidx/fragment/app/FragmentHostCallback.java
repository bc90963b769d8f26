// Stand-in for AndroidX Fragment's FragmentHostCallback (not served by the registries here): what
// a fragment manager knows of its host, the activity n.
package androidx.fragment.app;

import appcompat.HostActivity;

public class FragmentHostCallback {

    /** The host activity. */
    public final HostActivity n;

    public FragmentHostCallback(HostActivity activity) {
        this.n = activity;
    }
}
