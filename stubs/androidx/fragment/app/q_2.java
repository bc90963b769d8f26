// Stand-in for AndroidX Fragment's Fragment under its shrunk name q_2 (not served by the registries
// here): the fragment manager that it belongs to.
package androidx.fragment.app;

public class q_2 {

    /** The fragment manager this fragment is added to. */
    public H_2 manager;

    /** getParentFragmentManager: fails when the fragment is not added to one. */
    public H_2 j() {
        if (manager == null) {
            throw new IllegalStateException("Fragment " + this + " not associated with a fragment manager.");
        }
        return manager;
    }
}
