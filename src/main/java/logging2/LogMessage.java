/*
 * Carries a formatted message with its throwable and argument array; a null message is stored as
 * the text "null", so message is never null.
 */
package logging2;

import java.util.Arrays;

import runtime.Objects2;

public class LogMessage {
    public final Object[] args;
    public final Throwable throwable;
    public final String message;

    public LogMessage(Throwable throwable, String message, Object[] args) {
        this.args = args;
        this.throwable = throwable;
        this.message = message == null ? "null" : message;
    }

    @Override
    public final int hashCode() {
        return message.hashCode();
    }

    @Override
    public final boolean equals(Object other) {
        // Arguments are compared element by element; hashCode uses only message, which equal
        // instances share, so the two stay consistent.
        return (other instanceof LogMessage)
                && (this == other
                || (Objects2.equal(message, ((LogMessage) other).message)
                        && Objects2.equal(throwable, ((LogMessage) other).throwable)
                        && Arrays.equals(args, ((LogMessage) other).args)));
    }

    @Override
    public final String toString() {
        return this.message;
    }
}
