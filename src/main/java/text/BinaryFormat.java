package text;

import java.util.List;

import kotlin.text.StringsKt;

/**
 * Text checks and cuts (blank, trim, pad, drop, split, search), as Kotlin's string functions do
 * them.
 */
public final class BinaryFormat {
    private BinaryFormat() {
    }

    public static boolean isBlank(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    public static CharSequence trim(CharSequence text) {
        return StringsKt.trim(text);
    }

    /** Pads at the start with fill up to length; a longer text is left as it is. */
    public static String padStart(String text, int length, char fill) {
        return StringsKt.padStart(text, length, fill);
    }

    public static String padEnd(String text, int length, char fill) {
        return StringsKt.padEnd(text, length, fill);
    }

    /** The text without its first count characters. */
    public static String drop(int count, String text) {
        return StringsKt.drop(text, count);
    }

    public static boolean containsText(CharSequence text, CharSequence other, boolean ignoreCase) {
        return StringsKt.contains(text, other, ignoreCase);
    }

    /** Splits at each delimiter into at most limit parts (0: no limit). */
    public static List<String> split(CharSequence text, String[] delimiters, int limit) {
        return StringsKt.split(text, delimiters, false, limit);
    }

    /**
     * Index of ch at or after from, or -1. The last argument is the defaults mask of the call
     * (case is not ignored).
     */
    public static int indexOf(CharSequence text, char ch, int from, int defaults) {
        return StringsKt.indexOf(text, ch, from, false);
    }
}
