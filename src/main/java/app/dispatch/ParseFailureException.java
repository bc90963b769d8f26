/*
 * Checked exception for a parse failure. It keeps the input text, two position numbers, the option
 * set and option in play, and the expected characters in quoted form. The message is built by
 * buildMessage from the same values the fields store.
 */
package app.dispatch;

import text.format.Option;
import text.format.OptionSet;
import text.Strings;

import java.io.IOException;

public final class ParseFailureException extends Exception {
    public final String input;

    public final int line;

    public final int column;

    public final OptionSet state;

    public final Option context;

    public final String expected;

    /**
     * Quotes each character and separates them, so the array a, b becomes 'a', 'b'.
     */
    private static String quoteChars(char[] chars) {
        StringBuilder result = new StringBuilder();

        int i = 0;

        result.append("'");
        for (char c : chars) {
            if (++i > 1) {
                result.append("', '");
            }
            result.append(c);
        }
        result.append("'");

        String quoted = result.toString();
        return quoted;
    }

    private static String buildMessage(String prefix, CharSequence input, int line, int column, OptionSet state, Option context, char... expected) {
        String inputText = input.toString();
        String s = quoteChars(expected);
        Integer l = line;
        String message = Strings.append(prefix, ": ") + l + "=";
        message = message + "[" + column + "," + inputText.length() + "[";
        if (!kotlin.text.StringsKt.isBlank(s)) {
            message = Strings.join(message, " != ", s);
        }
        if (state != null) {
            message = message + ": " + state;
        }
        if (context != null) {
            message = message + ": " + context;
        }
        // Input over 100 characters is cut to its first 100 followed by '...', keeping messages
        // short for long inputs.
        if (inputText.length() > 100) {
            message = message + " => " + inputText.substring(0, 100) + "...";
        } else {
            message = Strings.join(message, " => ", inputText);
        }
        return message;
    }

    public ParseFailureException(String message, CharSequence input, int line, int column, OptionSet state, Option context, char... expected) throws IOException {
        super(buildMessage(message, input, line, column, state, context, expected));

        String s = quoteChars(expected);
        this.input = input.toString();
        this.line = line;
        this.column = column;
        this.state = state;
        this.context = context;
        this.expected = s;
    }
}
