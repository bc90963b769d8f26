// Stand-in for AndroidX Fragment's SpecialEffectsController.Operation under its shrunk name S_2
// (not served by the registries here): the fragment operation that an animator belongs to.
package androidx.fragment.app;

public class S_2 {

    /** The fragment the operation acts on. */
    public final q_2 fragment;

    public S_2(q_2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public String toString() {
        return "Operation {" + Integer.toHexString(System.identityHashCode(this)) + "} {fragment = " + fragment + "}";
    }
}
