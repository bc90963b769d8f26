package logging;

import android.util.Printer;

import java.io.Flushable;
import java.io.IOException;
import java.util.Map;

import app.logging.DisposableLogger;
import logging2.LogMessage;

/**
 * The SDK's logger: a level filter with a tag that formats messages and hands them to its writer.
 * Levels are Android's (2 verbose to 6 error). As a Printer it prints the lines of a looper or
 * a dump.
 */
public interface ExtendedLogger extends LogSink, Printer {

    /**
     * The logger one level lower, or this one.
     */
    @Override
    ExtendedLogger parent();

    String getTagName();

    LogWriter getWriter();

    /**
     * The scope that the logger logs for.
     */
    DisposableLogger getRecord();

    /**
     * Silences this logger and every logger that shares its scope.
     */
    void dispose();

    /**
     * A logger like this one at the given level.
     */
    ExtendedLogger withId(Integer level);

    /**
     * A logger whose scope adds the given fields to every entry.
     */
    ExtendedLogger withFieldMap(Map fields);

    /**
     * A logger whose tag is extended by the given suffix.
     */
    ExtendedLogger plus(String suffix);

    ExtendedLogger getLog();

    /**
     * Formats a message at this logger's level, for printing with withSpan.
     */
    LogMessage errorWith(Throwable throwable, Object message, Object... args);

    LogMessage warnWith(Object message, Object... args);

    LogMessage logValues(Object... args);

    /**
     * Prints a formatted message at the given level, the tag extended by appendTag.
     */
    ExtendedLogger withSpan(String appendTag, int level, LogMessage message);

    ExtendedLogger logWith(int level, Object message, Object... args);

    ExtendedLogger logMessage(int level, String message, Object... args);

    ExtendedLogger logAt(int level, Object message, String appendTag, Object... args);

    ExtendedLogger logThrowable(int level, Throwable throwable, Object message, Object... args);

    ExtendedLogger logFull(int level, Throwable throwable, String message, Object... args);

    ExtendedLogger logErrorMessage(int level, Throwable throwable, String message, Object... args);

    /**
     * Prints a line as it is, at the writer's print level.
     */
    @Override
    void println(String line);

    /**
     * Flushes the writer when it buffers.
     */
    default void flush() {
        LogWriter writer = getWriter();
        if (writer instanceof Flushable) {
            try {
                ((Flushable) writer).flush();
            } catch (IOException ignored) {
            }
        }
    }

    default ExtendedLogger withFields(Map fields) {
        return withFieldMap(fields);
    }

    default ExtendedLogger plusTag(String suffix) {
        return plus(suffix);
    }

    default String getName() {
        return getTagName();
    }
}
