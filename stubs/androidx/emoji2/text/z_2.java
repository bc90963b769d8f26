// Stand-in for AndroidX Emoji2's TypefaceEmojiSpan under its shrunk name z_2 (not served by the
// registries here): the span set over each emoji that was found.
package androidx.emoji2.text;

public class z_2 extends EmojiSpan {

    public z_2(y_2 metadata) {
        super(metadata);
    }
}
