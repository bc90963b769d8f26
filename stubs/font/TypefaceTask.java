// Stand-in for AndroidX Core's CallbackWithHandler runnable that hands over a retrieved typeface,
// under the shrunk name font.TypefaceTask (not served by the registries here).
package font;

import android.graphics.Typeface;

import graphics.FontCallback;

public final class TypefaceTask implements Runnable {

    public final FontCallback callback;
    public final Typeface typeface;
    public final int kind;

    public TypefaceTask(FontCallback callback, Typeface typeface, int kind) {
        this.callback = callback;
        this.typeface = typeface;
        this.kind = kind;
    }

    @Override
    public void run() {
        callback.onTypefaceRetrieved(typeface);
    }
}
