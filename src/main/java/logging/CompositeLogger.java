package logging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.logging.DisposableLogger;
import logging2.LogKey;

/**
 * The writers of a logger: the main one (logcat) and the file writer, which may be null.
 * CompositePrinter prints to each writer at that writer's own level.
 */
public final class CompositeLogger implements LogWriter, Iterable<LogWriter> {
    public final LogWriter main;
    public final LogWriter file;
    public final List<LogWriter> writers;
    public final SpanRange options;

    public CompositeLogger(LogWriter main, LogWriter file) {
        this.main = main;
        this.file = file;
        ArrayList<LogWriter> list = new ArrayList<>(2);
        list.add(main);
        if (file != null) {
            list.add(file);
        }
        this.writers = Collections.unmodifiableList(list);
        boolean strict = false;
        for (LogWriter writer : list) {
            strict |= writer.getOptions().isStrict();
        }
        this.options = new SpanRange(main.getOptions(), strict);
    }

    @Override
    public final Iterator<LogWriter> iterator() {
        return writers.iterator();
    }

    @Override
    public final void write(DisposableLogger logger, LogKey key, String message, Throwable throwable, Object... diagnosticContext) {
        for (LogWriter writer : writers) {
            writer.write(logger, key, message, throwable, diagnosticContext);
        }
    }

    @Override
    public final LogOptions2 getOptions() {
        return (LogOptions2) options.first;
    }

    @Override
    public final LogWriter get() {
        return file;
    }

    @Override
    public final String toString() {
        return "CompositeLogger" + writers;
    }
}
