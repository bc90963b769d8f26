/*
 * Gates, formats and prints log records through four collaborators: a Leveler for the threshold, a
 * LogEntryFactory for tags and pooled records, a LogPrinter for output, and a StateHolder whose
 * LogContext holds the scope, the formatter and the reported-message set. Every output path reads
 * the context under the holder's primary lock, asks levelIfEnabled, obtains a record, prints it
 * and releases it in a finally block. Loggers made by parent, withId and plus share the source's
 * printer and StateHolder, and so its scope and reported set, while withFieldMap gives the new
 * logger its own StateHolder.
 */
package logging2;

import java.util.Arrays;
import java.util.Map;

import app.holder.StateHolder;
import app.logging.DisposableLogger;
import app.logging.LogCatOptions;
import app.transaction.TransactionMarshaller;
import runtime.Objects2;
import loglevel.LogLevelRule;
import logging.CompositeLogger;
import logging.ExtendedLogger;
import logging.LogOptions2;
import logging.LogWriter;
import logging.SpanRange;
import text.BinaryFormat;
import strings.StringCompare;

public final class Logger2 implements ExtendedLogger {
    public final LogPrinter printer;
    public final StateHolder scopeHolder;
    public final Leveler leveler;
    public final LogEntryFactory tag;

    public Logger2(DisposableLogger scope, int level, CompositeLogger parent) {
        SpanRange options = parent.options;
        // The Leveler must be assigned before the LogContext is built below, because that
        // constructor reads log.leveler from this logger while it is still being constructed.
        this.leveler = new Leveler(((LogOptions2) options.first).getNameTable(), level);
        // The options' filter serves as the clock, and their limit, when non-null, resets the
        // static record buffer size.
        this.tag = new LogEntryFactory(
                ((LogOptions2) options.first).getTag(),
                options.strict,
                ((LogOptions2) options.first).getFilter(),
                "acme@client",
                null,
                ((LogOptions2) options.first).getLimit());
        this.printer = new CompositePrinter(parent);
        this.scopeHolder = new StateHolder(new LogContext(scope, this));
    }

    public Logger2(LogEntryFactory tag, Leveler leveling, Logger2 log) {
       	this.tag = tag;
        this.leveler = leveling;
        this.scopeHolder = log.scopeHolder;
        this.printer = log.printer;
    }

    public Logger2(Logger2 log, Map fields) {
        this.tag = log.tag;
        this.leveler = log.leveler;
        this.printer = log.printer;
        DisposableLogger next = log.getRecord();
        Map item = fields;
        // With no fields the existing scope is reused, yet a new StateHolder and LogContext are
        // still made, so this logger gets its own formatter and reported-message set.
        if (!item.isEmpty()) {
            DisposableLogger scope = new DisposableLogger(next.owner, fields);
            next = scope;
        }
        this.scopeHolder = new StateHolder(new LogContext(next, this));
    }

    @Override
    public final LogLevelRule getNameTable() {
        return this.leveler.getNameTable();
    }

    @Override
    public final boolean isEnabled(int level) {
        this.getRecord();
        return this.leveler.isEnabled(level);
    }

    @Override
    public final boolean accepts(LogKey log) {
        this.getRecord();
        return this.leveler.accepts(log);
    }

    @Override
    public final String toString() {
        int identityHashCode = System.identityHashCode(this);
        this.getRecord();
        Leveler leveler = this.leveler;
        String levelName = leveler.levelName(leveler.level);
        return "Logger["
                + identityHashCode
                + "; tag: "
                + this.tag
                + "; level: "
                + levelName
                + "; leveler: "
                + leveler
                + "; "
                + scopeHolder
                + "]";
    }

    @Override
    public final DisposableLogger getRecord() {
        StateHolder holder = this.scopeHolder;
        // Reads the scope under the holder's primary lock; isEnabled, accepts, getLevel and
        // toString call this and discard the result.
        synchronized (holder.primary) {
            return ((LogContext) holder.secondary).scope;
        }
    }

    @Override
    public final void dispose() {
        // Disposal is one-way. Afterwards levelIfEnabled returns null, so log, println and
        // withSpan drop everything for every logger sharing this scope.
        this.getRecord().disposed = true;
    }

    @Override
    public final ExtendedLogger logMessage(int level, String logMessage, Object[] args) {
        Object[] copy = Arrays.copyOf(args, args.length);
        this.log(level, logMessage, null, null, copy);
        return (ExtendedLogger) this;
    }

    @Override
    public final LogMessage logValues(Object... args) {
        Object[] copy = Arrays.copyOf(args, args.length);
        // Formats the fixed template with the arguments through errorWith, so the formatter sees
        // this logger's own level.
        LogMessage items = this.errorWith(null, "Unexpected Android minimum api: %s < %s", Arrays.copyOf(copy, copy.length));
        LogContext logContext = (LogContext) this.scopeHolder.secondary;
        try {
            // Only the message hash is stored, so two different messages with the same hash count
            // as already reported; null means this context has reported it before. A failure of
            // the set is ignored and the message is returned.
            if (!logContext.reportedHashes.add(items.message.hashCode())) {
                return null;
            }
        } catch (Throwable ignored) {
        }
        return items;
    }

    @Override
    public final ExtendedLogger logFull(int level, Throwable throwable, String template, Object[] args) {
        Object[] copy = Arrays.copyOf(args, args.length);
        this.log(level, template, null, throwable, copy);
        return (ExtendedLogger) this;
    }

    @Override
    public final LogWriter getWriter() {
        return this.printer.target;
    }

    @Override
    public final ExtendedLogger withFieldMap(Map fields) {
        return (fields.isEmpty()) ? (ExtendedLogger) this : (ExtendedLogger) (new Logger2(this, fields));
    }

    @Override
    public final int getLevel() {
        this.getRecord();
        return this.leveler.level;
    }

    @Override
    public final Logger2 parent() {
        Leveler current = this.leveler;
        int currentLevel = current.level;
        LogLevelRule levelRule = current.levelNames;
        levelRule.getClass();
        int prev;
        // Same stepping as Leveler.parent: a disabled logger restarts at defaultLevel, otherwise
        // it goes one level lower, and an out-of-range result disables it. With bounds 2..7, level
        // 4 yields a logger at 3 and level 2 yields a disabled one.
        if (currentLevel == Integer.MIN_VALUE) {
            prev = LogCatOptions.defaultLevel;
        } else {
            prev = current.level - 1;
        }
        if (current.level == prev) {
            return this;
        }
        int checked = current.checkInRange(prev);
        Leveler leveler;
        if (current.level != checked) {
            leveler = new Leveler(current.levelNames, checked);
        } else {
            leveler = current;
        }
        return new Logger2(this.tag, leveler, this);
    }

    @Override
    public final ExtendedLogger withId(Integer level) {
        Leveler current = this.leveler;
        // Unboxes level, so a null argument throws; a level outside the bounds yields a disabled
        // logger rather than an error.
        if (current.level == level.intValue()) {
            return this;
        }
        int currentLevel = current.level;
        int checked = current.checkInRange(level);
        Leveler leveling;
        if (currentLevel != checked) {
            leveling = new Leveler(current.levelNames, checked);
        } else {
            leveling = current;
        }
        return (ExtendedLogger) (new Logger2(this.tag, leveling, this));
    }

    @Override
    public final String getTagName() {
        return tag.fullTag;
    }

    @Override
    public final ExtendedLogger logAt(int level, Object message, String appendTag, Object[] args) {
        Object[] copy = Arrays.copyOf(args, args.length);
        this.log(level, message, appendTag, null, copy);
        return (ExtendedLogger) this;
    }

    @Override
    public final ExtendedLogger logThrowable(int level, Throwable throwable, Object message, Object[] args) {
        Object[] copy = Arrays.copyOf(args, args.length);
        // Passes "app" as the per-call tag suffix, which the factory uses only when useFullTag is
        // set.
        this.log(level, message, "app", throwable, copy);
        return (ExtendedLogger) this;
    }

    @Override
    public final ExtendedLogger logErrorMessage(int level, Throwable throwable, String template, Object[] args) {
        Object[] copy = Arrays.copyOf(args, args.length);
        this.log(level, template, null, throwable, copy);
        return (ExtendedLogger) this;
    }

    @Override
    public final ExtendedLogger getLog() {
        return (ExtendedLogger) this;
    }

    @Override
    public final LogMessage warnWith(Object logMessage, Object... args) {
        return this.errorWith(null, logMessage, Arrays.copyOf(args, args.length));
    }

    @Override
    public final LogMessage errorWith(Throwable throwable, Object logMessage, Object... args) {
        TransactionMarshaller formatter = ((LogContext) this.scopeHolder.secondary).formatter;
        this.getRecord();
        // Formats with this logger's level rather than a per-call level and prints nothing; the
        // returned LogMessage keeps the caller's args array while the formatter gets a copy.
        String formatted = formatter.formatLogMessage(this.leveler.level, logMessage, this.tag.fullTag, throwable, Arrays.copyOf(args, args.length));
        return new LogMessage(throwable, formatted, args);
    }

    @Override
    public final ExtendedLogger logWith(int level, Object message, Object[] args) {
        Object[] copy = Arrays.copyOf(args, args.length);
        this.log(level, message, null, null, copy);
        return (ExtendedLogger) this;
    }

    public final void log(int level, Object message, String appendTag, Throwable throwable, Object... args) {
        StateHolder holder = this.scopeHolder;
        LogContext context;
        // Only the context lookup happens under the lock; the level check, formatting and printing
        // run unlocked.
        synchronized (holder.primary) {
            context = (LogContext) holder.secondary;
        }
        Integer nullableLevel = context.levelIfEnabled(level, this.leveler);
        if (nullableLevel != null) {
            // The formatter receives the record's level and its tag, which includes appendTag when
            // useFullTag is set.
            LogKey record = this.tag.obtainRecord(nullableLevel, appendTag);
            try {
                Object[] copy = Arrays.copyOf(args, args.length);
                String formatted = context.formatter.formatLogMessage(record.level, message, record.tag, throwable, Arrays.copyOf(copy, copy.length));
                this.printer.print(this.getRecord(), record, formatted, throwable, Arrays.copyOf(args, args.length));
            } finally {
                // Release runs in finally, so it happens even if formatting or printing throws.
                record.release();
            }
        }
    }

    @Override
    public final ExtendedLogger plus(String suffix) {
        LogEntryFactory current = this.tag;
        String fullTag = current.fullTag;
        LogEntryFactory next;
        // A new factory is made only when full tags are in use, the suffix differs from fullTag,
        // and fullTag does not already match tag plus suffix; it passes a null buffer size, so the
        // static limit is untouched. LogEntryFactory does not override equals, so the check below
        // is by identity and returns this when no factory was made.
        if (current.useFullTag && !Objects2.equal(fullTag, suffix) && !StringCompare.matches(fullTag, current.tag + suffix)) {
            next = new LogEntryFactory(current.tag, current.useFullTag, current.clock, current.fullTag, suffix, null);
        } else {
            next = current;
        }
        if (current.equals(next)) {
            return this;
        }
        return new Logger2(next, this.leveler, this);
    }

    @Override
    public final void println(String line) {
        // The level comes from the writer's print level; null or blank lines are dropped, and
        // other lines are printed as given, with no formatting and no throwable.
        int printLevel = this.printer.target.getOptions().getPrintLevel();
        if (line != null && !BinaryFormat.isBlank(line)) {
            Object[] args = new Object[0];
            StateHolder holder = this.scopeHolder;
            LogContext context;
            synchronized (holder.primary) {
                context = (LogContext) holder.secondary;
            }
            Integer nullableLevel = context.levelIfEnabled(printLevel, this.leveler);
            if (nullableLevel != null) {
                LogKey record = this.tag.obtainRecord(nullableLevel, null);
                try {
                    this.printer.print(this.getRecord(), record, line, null, Arrays.copyOf(args, 0));
                } finally {
                    record.release();
                }
            }
        }
    }

    @Override
    public final ExtendedLogger withSpan(String appendTag, int level, LogMessage message) {
        StateHolder holder = this.scopeHolder;
        LogContext context;
        synchronized (holder.primary) {
            context = (LogContext) holder.secondary;
        }
        // Prints an already formatted LogMessage with its own throwable; the result is this
        // whether or not anything was printed.
        Integer nullableLevel = context.levelIfEnabled(level, this.leveler);
        if (nullableLevel != null) {
            LogKey record = this.tag.obtainRecord(nullableLevel, appendTag);
            try {
                Object[] args = message.args;
                this.printer.print(this.getRecord(), record, message.message, message.throwable, Arrays.copyOf(args, args.length));
            } finally {
                record.release();
            }
            return this;
        }
        return this;
    }
}
