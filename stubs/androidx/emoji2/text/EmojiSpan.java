// Stand-in for AndroidX Emoji2's EmojiSpan (not served by the registries here): a platform
// android.text.style.ReplacementSpan over one emoji; with no emoji font here it measures and draws
// the spanned text itself with the paint it is given.
package androidx.emoji2.text;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

public abstract class EmojiSpan extends ReplacementSpan {

    /** The emoji's metadata. */
    public final y_2 metadata;

    public EmojiSpan(y_2 metadata) {
        this.metadata = metadata;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if (fm != null) {
            paint.getFontMetricsInt(fm);
        }
        return Math.round(paint.measureText(text, start, end));
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        canvas.drawText(text, start, end, x, y, paint);
    }
}
