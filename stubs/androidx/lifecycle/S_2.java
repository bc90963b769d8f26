// Stand-in for AndroidX Lifecycle's ViewModelStoreOwner under its shrunk name S_2 (not served by
// the registries here): the owner of a store of view models by key.
package androidx.lifecycle;

import java.util.Map;

public interface S_2 {

    /** The owner's view models, by key. */
    Map<String, M_2> getViewModelStore();
}
