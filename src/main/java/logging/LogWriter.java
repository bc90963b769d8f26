package logging;

import app.logging.DisposableLogger;
import logging2.LogKey;

/**
 * Writes one formatted log line of a record to its destination.
 */
public interface LogWriter {

    void write(DisposableLogger logger, LogKey key, String message, Throwable throwable, Object... diagnosticContext);

    LogOptions2 getOptions();

    /**
     * The further writer that this writer holds, or null. A composite gives its file writer.
     */
    default LogWriter get() {
        return null;
    }
}
