// Stand-in for AndroidX Core's FontRequestWorker.TypefaceResult under the shrunk name
// font.FontResult (not served by the registries here): the typeface, or the status of a failed
// request (0 means success).
package font;

import android.graphics.Typeface;

public final class FontResult {

    public final Typeface typeface;
    public final int status;

    public FontResult(Typeface typeface, int status) {
        this.typeface = typeface;
        this.status = status;
    }
}
