// Stand-in for AndroidX Fragment's FragmentManagerViewModel under its shrunk name J_2 (not served
// by the registries here).
package androidx.fragment.app;

import androidx.lifecycle.M_2;

public class J_2 extends M_2 {

    /** Whether the state is saved automatically. */
    public final boolean stateAutomaticallySaved;

    public J_2(boolean stateAutomaticallySaved) {
        this.stateAutomaticallySaved = stateAutomaticallySaved;
    }
}
