package logging;

import java.util.Collection;
import java.util.Locale;

import kotlin.Triple;

/**
 * Formats one argument of a log message.
 */
public interface LogFormatter {

    /**
     * The text of value, or null to leave it to the next formatter. global is false when the
     * value stands inside another value.
     */
    String format(Locale locale, LogSink sink, int level, String loggerName, Object value, boolean global, Integer stackTraceDepth);

    /**
     * Prefix, separator and postfix for a collection of values, or null for the default.
     */
    default Triple filterFor(Collection values) {
        return null;
    }
}
