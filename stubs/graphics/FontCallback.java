// Stand-in for AndroidX Core's ResourcesCompat.FontCallback under the shrunk name
// graphics.FontCallback (not served by the registries here): the platform
// android.provider.FontsContract.FontRequestCallback, told of the typeface or of the failure.
package graphics;

import android.provider.FontsContract;

public abstract class FontCallback extends FontsContract.FontRequestCallback {
}
