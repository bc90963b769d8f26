package app.logging;

import io.renbeza.client.FailureException;
import io.renbeza.client.Logger;

import java.util.Arrays;
import java.util.Map;

import logging.ExtendedLogger;
import logging.LogOptions2;
import logging.LogWriter;
import logging2.LogKey;
import logging2.LogMessage;
import loglevel.LogLevelRule;
import loglevel.LogLevelValue;

/**
 * Logger that delegates to an extended logger and keeps tagged copies wrapped.
 */
public final class TaggedLogger implements Logger, ExtendedLogger {

    /**
     * Apart from the tag methods, log and err, every call goes straight to this logger and returns
     * its result unwrapped.
     */
    public final ExtendedLogger logger;

    public TaggedLogger(final ExtendedLogger logger) {
        this.logger = logger;
    }

    @Override public final String getTagName() {
        return logger.getTagName();
    }

    @Override public final int getLevel() {
        return logger.getLevel();
    }

    @Override public final LogWriter getWriter() {
        return logger.getWriter();
    }

    @Override public final boolean isEnabled(int level) {
        return logger.isEnabled(level);
    }

    @Override public final boolean accepts(final LogKey key) {
        return logger.accepts(key);
    }

    @Override public final void dispose() {
        logger.dispose();
    }

    @Override public final void flush() {
        logger.flush();
    }

    /**
     * Only withId, withTag, plus and plusTag wrap their result again. Loggers from withFields or
     * withFieldMap come back as the delegate's own type.
     */
    @Override public final ExtendedLogger withId(final Integer tagId) {
        return new TaggedLogger(logger.withId(tagId));
    }

    @Override public final ExtendedLogger parent() {
        return logger.parent();
    }

    @Override public final TaggedLogger withTag(final String tag) {
        return new TaggedLogger(logger.plusTag(tag));
    }

    @Override public final ExtendedLogger logWith(int level, Object key, Object... fieldValues) {
        return logger.logWith(level, key, fieldValues);
    }

    @Override public final LogMessage errorWith(Throwable failure, Object key, Object... fieldValues) {
        return logger.errorWith(failure, key, fieldValues);
    }

    @Override public final LogMessage warnWith(Object key, Object... fieldValues) {
        return logger.warnWith(key, fieldValues);
    }

    @Override public final ExtendedLogger logMessage(int level, String message, Object... args) {
        return logger.logMessage(level, message, args);
    }

    @Override public final ExtendedLogger logThrowable(int level, Throwable failure, Object message, Object... args) {
        return logger.logThrowable(level, failure, message, args);
    }

    @Override public final ExtendedLogger logFull(int level, Throwable failure, String message, Object... args) {
        return logger.logFull(level, failure, message, args);
    }

    @Override public final ExtendedLogger withFields(Map fields) {
        return logger.withFields(fields);
    }

    @Override public final ExtendedLogger withFieldMap(Map fields) {
        return logger.withFieldMap(fields);
    }

    /**
     * Both plus methods are aliases of withTag, so the message argument becomes a tag.
     */
    @Override public final TaggedLogger plus(final String message) {
        return withTag(message);
    }

    @Override public final ExtendedLogger plusTag(final String message) {
        return withTag(message);
    }

    @Override public final LogMessage logValues(Object... args) {
        return logger.logValues(args);
    }

    @Override public final ExtendedLogger logAt(int level, Object message, String loggerName, Object... args) {
        return logger.logAt(level, message, loggerName, args);
    }

    @Override public final ExtendedLogger logErrorMessage(int level, Throwable throwable, String message, Object... args) {
        return logger.logErrorMessage(level, throwable, message, args);
    }

    @Override public final ExtendedLogger withSpan(String spanName, int logLevel, LogMessage body) {
        return logger.withSpan(spanName, logLevel, body);
    }

    @Override public final void println(String message) {
        logger.println(message);
    }

    @Override public final ExtendedLogger getLog() {
        return logger.getLog();
    }

    @Override public final LogLevelRule getNameTable() {
        return logger.getNameTable();
    }

    @Override public final String getName() {
        return logger.getName();
    }

    @Override public final String toString() {
        return logger.toString();
    }

    @Override public final DisposableLogger getRecord() {
        return logger.getRecord();
    }

    // Shared level value, only resolved when the writer's options carry a level rule
    private LogLevelValue currentLevel() {
        // The options are read on every call, so a level source changed on the writer applies to
        // the next message.
        LogOptions2 options = logger.getWriter().getOptions();
        return options.getLevelSource() instanceof LogLevelRule
            ? (LogLevelValue) ((kotlin.Lazy) LogCatOptions.defaultLazy).getValue()
            : null;
    }

    /**
     * Dropped when currentLevel gives null. Otherwise sent at level 4 under logger name "app",
     * with a copy of the argument array.
     */
    @Override public final Logger log(final String message, Object... args) {
        if (currentLevel() != null) {
            logAt(4, message, "app", Arrays.copyOf(args, args.length));
        }
        return this;
    }

    @Override public final Logger err(final Throwable failure, final String message, Object... args) {
        if (currentLevel() != null) {
            // A FailureException logs at level 5, any other throwable at level 6. A null failure
            // is not a FailureException, so it also goes to 6.
            logThrowable(failure instanceof FailureException ? 5 : 6, failure, message, Arrays.copyOf(args, args.length));
        }
        return this;
    }
}
