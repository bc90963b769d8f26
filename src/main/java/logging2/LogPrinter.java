/*
 * Base for printers that send a record to one LogWriter target; subclasses choose how the message
 * is split and how writer failures are handled.
 */
package logging2;

import app.logging.DisposableLogger;
import logging.LogWriter;

public abstract class LogPrinter {
    public final LogWriter target;

    public abstract void print(DisposableLogger scope, LogKey record, String message, Throwable throwable, Object... args);

    public LogPrinter(LogWriter logger) {
        this.target = logger;
    }
}
