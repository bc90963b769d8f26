// Stand-in for AndroidX Core's ViewCompat (its static state) under the shrunk name K.O_2 (not
// served by the registries here).
package K;

import java.util.WeakHashMap;

public final class O_2 {

    /** The view animators by view. */
    public static final WeakHashMap a = new WeakHashMap();

    private O_2() {
    }
}
