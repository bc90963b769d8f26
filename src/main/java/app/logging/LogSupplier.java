package app.logging;

import app.transaction.SupportUtils;
import app.transaction2.ClientConnector;
import loglevel.LogLevelRule;
import pool.ObjectPool;

/**
 * One supplier class serves four offloader values, chosen by kind: 0 the connector, 1 the trace
 * directory, 2 the offloader's logger, anything else the app name.
 */
public final class LogSupplier extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {

    public final int kind;
    public final LogOffloader offloader;

    public LogSupplier(LogOffloader offloader, int kind) {
        super(0);
        this.kind = kind;
        this.offloader = offloader;
    }

    @Override public final Object invoke() {
        switch (this.kind) {
            case 0: {
                ObjectPool pool = ClientConnector.pool;
                return SupportUtils.getOrCreateConnector(this.offloader.logSource, null);
            }
            case 1: {
                JsonFileLogger fileLogger = (JsonFileLogger) this.offloader.logSource.getLog().logger.getWriter().get();
                // Kinds 1 and 3 give null when the writer holds no file logger.
                return fileLogger != null ? fileLogger.traceDir : null;
            }
            case 2: {
                TaggedLogger log = this.offloader.logSource.getLog();
                LogLevelRule rule = LogCatOptions.defaultFormatter;
                // The offloader's own logger is derived with tag id Integer.MIN_VALUE.
                return new TaggedLogger(log.logger.withId(Integer.MIN_VALUE));
            }
            default: {
                JsonFileLogger fileLogger = (JsonFileLogger) this.offloader.logSource.getLog().logger.getWriter().get();
                return fileLogger != null ? fileLogger.appName : null;
            }
        }
    }
}
