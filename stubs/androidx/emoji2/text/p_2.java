// Stand-in for AndroidX Emoji2's EmojiProcessor.EmojiProcessCallback under its shrunk name p_2
// (not served by the registries here).
package androidx.emoji2.text;

public interface p_2 {

    /** The result once all emoji are handled. */
    Object a();

    /** Handles the emoji found in [start, end); false stops the processing. */
    boolean d(CharSequence charSequence, int start, int end, y_2 metadata);
}
