package text;

/**
 * Builds texts by joining their parts in the order given (null parts read "null").
 */
public final class Strings {
    private Strings() {
    }

    private static String join0(Object... parts) {
        StringBuilder builder = new StringBuilder();
        for (Object part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }

    public static String concat(Object... parts) {
        return join0(parts);
    }

    public static String join(Object... parts) {
        return join0(parts);
    }

    public static String concat3(Object a, Object b, Object c) {
        return join0(a, b, c);
    }

    public static String concatAll(Object a, Object b, Object c, Object d) {
        return join0(a, b, c, d);
    }

    public static String concatCount(Object a, Object b, Object c) {
        return join0(a, b, c);
    }

    public static String wrap(Object start, Object text, Object end) {
        return join0(start, text, end);
    }

    public static String surround(Object start, Object text, Object end) {
        return join0(start, text, end);
    }

    public static String mismatch(Object a, Object separator, Object b) {
        return join0(a, separator, b);
    }

    public static String plus(Object a, Object b) {
        return join0(a, b);
    }

    /** prefix followed by text. */
    public static String prepend(Object prefix, Object text) {
        return join0(prefix, text);
    }

    public static String prefixed(Object prefix, Object text) {
        return join0(prefix, text);
    }

    /** text followed by suffix. */
    public static String append(Object text, Object suffix) {
        return join0(text, suffix);
    }

    public static String withSuffix(Object text, Object suffix) {
        return join0(text, suffix);
    }

    public static String suffixed(Object text, Object suffix) {
        return join0(text, suffix);
    }

    /** The value with the marker (prefix, sign) in front of it: prefix(5, "~") reads "~5". */
    public static String prefix(Object value, Object marker) {
        return join0(marker, value);
    }

    public static String withPrefix(Object value, Object prefix) {
        return join0(prefix, value);
    }

    public static String withSign(Object value, Object sign) {
        return join0(sign, value);
    }

    /** Appends the parts to builder and returns its whole text. */
    public static String appendWith(StringBuilder builder, Object a, Object b) {
        return builder.append(a).append(b).toString();
    }

    public static String build(StringBuilder builder, Object a, Object b) {
        return builder.append(a).append(b).toString();
    }

    /** The decimal integer that text holds; NumberFormatException when it holds none. */
    public static int toInt(String text) {
        return Integer.parseInt(text);
    }
}
