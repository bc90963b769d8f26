/*
 * Turns a logged value into text. A FailureException logged with the global flag becomes one line
 * per failure in its chain. Anything else goes to the optional OutputFormatter delegate, and falls
 * back to the value's own toString when there is no delegate or it returns null.
 */
package app.logging;

import io.renbeza.client.Failure;
import io.renbeza.client.FailureException;

import logging.LogFormatter;
import logging.LogSink;

import format.Formatter2;

import java.util.Locale;

public final class FailureFormatter implements LogFormatter {

    public final OutputFormatter delegate;

    public FailureFormatter(OutputFormatter delegate) {
        this.delegate = delegate;
    }

    @Override
    public final String format(Locale locale, LogSink sink, final int level, final String loggerName, final Object value, final boolean global, final Integer stackTraceDepth) {
        // Both conditions are required, so a FailureException logged without the global flag takes
        // the delegate path like any other value.
        if (value instanceof FailureException && global) {
            Failure failure2 = ((FailureException) value).getFailure();

            StringBuilder sb = new StringBuilder();
            boolean first = true;

            // One line for each failure in the chain of nested failures
            for(Failure failure = failure2; failure != null; failure = failure2) {
                if (first) {
                    first = false;
                } else {
                    sb.append("\n");
                }

                sb.append(failure);
                Throwable t = failure.getError();
                FailureException exception = t instanceof FailureException ? (FailureException) t : null;
                // The chain continues only while each failure's error is itself a
                // FailureException. Any other error, or none, ends the loop after the current
                // line, so two nested failures give two lines joined by one newline.
                failure2 = exception == null ? null : exception.getFailure();
            }

            return sb.toString();
        }
        OutputFormatter delegate = this.delegate;
        if (delegate != null) {
            String formatted = delegate.format(locale, sink, level, loggerName, value, global, stackTraceDepth);
            if (formatted != null) {
                return formatted;
            }
        }
        return value.toString();
    }

    @Override
    public final String toString() {
        return Formatter2.describe(this, new Object[0], false);
    }


}
