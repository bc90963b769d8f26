package strings;

import kotlin.text.StringsKt;

/**
 * Comparisons and replacement of texts, with or without case.
 */
public final class StringCompare {
    private StringCompare() {
    }

    public static boolean startsWith(String text, String prefix, boolean ignoreCase) {
        return StringsKt.startsWith(text, prefix, ignoreCase);
    }

    public static boolean endsWith(String text, String suffix) {
        return StringsKt.endsWith(text, suffix, false);
    }

    /** Whether both texts are equal (both null counts as equal). */
    public static boolean sameText(String a, String b, boolean ignoreCase) {
        return StringsKt.equals(a, b, ignoreCase);
    }

    /** Whether the text is exactly the other one. */
    public static boolean matches(String text, String other) {
        return StringsKt.equals(text, other, false);
    }

    /** Replaces every occurrence of oldValue. */
    public static String replace(String text, String oldValue, String newValue) {
        return StringsKt.replace(text, oldValue, newValue, false);
    }
}
