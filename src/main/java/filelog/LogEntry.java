package filelog;

import java.util.LinkedHashMap;

import app.logging.DisposableLogger;
import logging2.LogKey;

/**
 * One queued entry of the file log: the record, the message and the values to write with it.
 */
public final class LogEntry {
    public final DisposableLogger logger;
    public final LogKey key;
    public final String message;
    public final Throwable throwable;
    public final Object[] args;
    public final LinkedHashMap<String, Object> values;

    public LogEntry(DisposableLogger logger, LogKey key, String message, Throwable throwable, Object[] args, LinkedHashMap<String, Object> values) {
        this.logger = logger;
        this.key = key;
        this.message = message;
        this.throwable = throwable;
        this.args = args;
        this.values = values;
    }
}
