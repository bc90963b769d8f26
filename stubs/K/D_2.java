// Stand-in for AndroidX Core's ViewCompat API 21 helpers under the shrunk name K.D_2 (not served by
// the registries here), on android.view.View.
package K;

import android.view.View;

public final class D_2 {

    private D_2() {
    }

    /** getZ: the view's elevation plus its translation z. */
    public static float m(View view) {
        return view.getZ();
    }
}
