// Stand-in for AndroidX Core's EdgeEffectCompat API 21 helper under the shrunk name P.d_2 (not
// served by the registries here), on the platform android.widget.EdgeEffect.
package P;

import android.widget.EdgeEffect;

public final class d_2 {

    private d_2() {
    }

    /** onPull. */
    public static void a(EdgeEffect effect, float deltaDistance, float displacement) {
        effect.onPull(deltaDistance, displacement);
    }
}
