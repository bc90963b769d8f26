// Stand-in for AndroidX Emoji2's SpannableBuilder under the shrunk name text.MarkedText (not served
// by the registries here): the platform android.text.SpannableStringBuilder that emoji text is
// built in, told apart from other text by its type.
package text;

import android.text.SpannableStringBuilder;

public class MarkedText extends SpannableStringBuilder {

    public MarkedText(CharSequence text) {
        super(text);
    }
}
