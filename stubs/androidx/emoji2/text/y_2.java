// Stand-in for AndroidX Emoji2's emoji metadata (TypefaceEmojiRasterizer) under its shrunk name
// y_2 (not served by the registries here): the flags that the emoji processing reads.
package androidx.emoji2.text;

public class y_2 {

    /** Flags; bit 0x4 marks an emoji that is already shown by the system font. */
    public int c;

    public y_2(int flags) {
        this.c = flags;
    }
}
