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
    public final ExtendedLogger delegate;

    public TaggedLogger(final ExtendedLogger delegate) {
        this.delegate = delegate;
    }

    @Override public final String getTagName() {
        return delegate.getTagName();
    }

    @Override public final int getLevel() {
        return delegate.getLevel();
    }

    @Override public final LogWriter getWriter() {
        return delegate.getWriter();
    }

    @Override public final boolean isEnabled(int level) {
        return delegate.isEnabled(level);
    }

    @Override public final boolean accepts(final LogKey key) {
        return delegate.accepts(key);
    }

    @Override public final void dispose() {
        delegate.dispose();
    }

    @Override public final void flush() {
        delegate.flush();
    }

    /**
     * Only withId, withTag, plus and plusTag wrap their result again. Loggers from withFields or
     * withFieldMap come back as the delegate's own type.
     */
    @Override public final ExtendedLogger withId(final Integer tagId) {
        return new TaggedLogger(delegate.withId(tagId));
    }

    @Override public final ExtendedLogger getBase() {
        return delegate.getBase();
    }

    @Override public final TaggedLogger withTag(final String tag) {
        return new TaggedLogger(delegate.plusTag(tag));
    }

    @Override public final ExtendedLogger logWith(int level, Object key, Object... fieldValues) {
        return delegate.logWith(level, key, fieldValues);
    }

    @Override public final LogMessage errorWith(Throwable failure, Object key, Object... fieldValues) {
        return delegate.errorWith(failure, key, fieldValues);
    }

    @Override public final LogMessage warnWith(Object key, Object... fieldValues) {
        return delegate.warnWith(key, fieldValues);
    }

    @Override public final ExtendedLogger logMessage(int level, String message, Object... args) {
        return delegate.logMessage(level, message, args);
    }

    @Override public final ExtendedLogger logThrowable(int level, Throwable failure, Object message, Object... args) {
        return delegate.logThrowable(level, failure, message, args);
    }

    @Override public final ExtendedLogger logFull(int level, Throwable failure, String message, Object... args) {
        return delegate.logFull(level, failure, message, args);
    }

    @Override public final ExtendedLogger withFields(Map fields) {
        return delegate.withFields(fields);
    }

    @Override public final ExtendedLogger withFieldMap(Map fields) {
        return delegate.withFieldMap(fields);
    }

    /**
     * Both plus methods are aliases of withTag, so the message argument becomes a tag.
     */
    @Override public final Logger plus(final String message) {
        return withTag(message);
    }

    @Override public final ExtendedLogger plusTag(final String message) {
        return withTag(message);
    }

    @Override public final LogMessage logValues(Object... args) {
        return delegate.logValues(args);
    }

    @Override public final ExtendedLogger logAt(int level, Object message, String loggerName, Object... args) {
        return delegate.logAt(level, message, loggerName, args);
    }

    @Override public final ExtendedLogger logErrorMessage(int level, Throwable throwable, String message, Object... args) {
        return delegate.logErrorMessage(level, throwable, message, args);
    }

    @Override public final ExtendedLogger withSpan(String spanName, int logLevel, LogMessage body) {
        return delegate.withSpan(spanName, logLevel, body);
    }

    @Override public final void println(String message) {
        delegate.println(message);
    }

    @Override public final ExtendedLogger getLog() {
        return delegate.getLog();
    }

    @Override public final LogLevelRule getLevelRule() {
        return delegate.getLevelRule();
    }

    @Override public final String getName() {
        return delegate.getName();
    }

    @Override public final String toString() {
        return delegate.toString();
    }

    @Override public final LogRecord getRecord() {
        return delegate.getRecord();
    }

    // Shared level value, only resolved when the writer's options carry a level rule
    private LogLevelValue currentLevel() {
        // The options are read on every call, so a level source changed on the writer applies to
        // the next message.
        LogOptions2 options = delegate.getWriter().getOptions();
        return options.getLevelSource() instanceof LogLevelRule
            ? (LogLevelValue) ((V0.e_2) RemoteError.levelValue).getValue()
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
