// Stand-in for AndroidX Lifecycle's SavedStateHandleSupport under its shrunk name H_2 (not served
// by the registries here): the owner's saved-state-handles view model, made on first use.
package androidx.lifecycle;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

public final class H_2 {

    static final String KEY = "androidx.lifecycle.internal.SavedStateHandlesVM";

    private H_2() {
    }

    /** savedStateHandlesVM: the owner's view model holding its saved state handles. */
    public static SavedStateHandles e(S_2 owner) {
        Map<String, M_2> store = owner.getViewModelStore();
        synchronized (store) {
            M_2 model = store.get(KEY);
            if (!(model instanceof SavedStateHandles)) {
                model = new SavedStateHandles();
                store.put(KEY, model);
            }
            return (SavedStateHandles) model;
        }
    }

    /** The view model that keeps saved state bundles by key. */
    public static final class SavedStateHandles extends M_2 {
        public final Map<String, Bundle> handles = new LinkedHashMap<>();
    }
}
