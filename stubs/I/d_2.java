// Stand-in for AndroidX Core's PrecomputedTextCompat.Params under the shrunk name I.d_2 (not served
// by the registries here): the text layout parameters, or the platform
// android.text.PrecomputedText.Params that hold them.
package I;

import android.text.PrecomputedText;
import android.text.TextDirectionHeuristic;
import android.text.TextPaint;

public final class d_2 {

    public final TextPaint paint;
    public final TextDirectionHeuristic textDirection;
    public final int breakStrategy;
    public final int hyphenationFrequency;
    public final PrecomputedText.Params wrapped;

    public d_2(TextPaint paint, TextDirectionHeuristic textDirection, int breakStrategy, int hyphenationFrequency) {
        this.paint = paint;
        this.textDirection = textDirection;
        this.breakStrategy = breakStrategy;
        this.hyphenationFrequency = hyphenationFrequency;
        this.wrapped = new PrecomputedText.Params.Builder(paint).setTextDirection(textDirection)
                .setBreakStrategy(breakStrategy).setHyphenationFrequency(hyphenationFrequency).build();
    }

    public d_2(PrecomputedText.Params wrapped) {
        this.paint = wrapped.getTextPaint();
        this.textDirection = wrapped.getTextDirection();
        this.breakStrategy = wrapped.getBreakStrategy();
        this.hyphenationFrequency = wrapped.getHyphenationFrequency();
        this.wrapped = wrapped;
    }

    @Override
    public String toString() {
        return "{textSize=" + paint.getTextSize() + ", textDir=" + textDirection + ", breakStrategy=" + breakStrategy
                + ", hyphenationFrequency=" + hyphenationFrequency + "}";
    }
}
