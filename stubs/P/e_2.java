// Stand-in for AndroidX Core's EdgeEffectCompat.Api31Impl under the shrunk name P.e_2 (not served
// by the registries here), on the platform android.widget.EdgeEffect.
package P;

import android.widget.EdgeEffect;

public final class e_2 {

    private e_2() {
    }

    /** getDistance. */
    public static float b(EdgeEffect effect) {
        return effect.getDistance();
    }

    /** onPullDistance. */
    public static float c(EdgeEffect effect, float deltaDistance, float displacement) {
        return effect.onPullDistance(deltaDistance, displacement);
    }
}
