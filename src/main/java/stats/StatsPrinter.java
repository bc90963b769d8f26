package stats;

import app.dispatch2.CallbackTracker;
import app.logging.TaggedLogger;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Prints callback stats to a logger. Kind 11 prints a handler's wait or exec stats: at level 5
 * when they hold warnings, 3 when they recorded callbacks and 2 otherwise.
 */
public final class StatsPrinter extends Lambda implements Function1 {
    public final int kind;
    public final TaggedLogger logger;

    public StatsPrinter(int kind, TaggedLogger logger) {
        super(1);
        this.kind = kind;
        this.logger = logger;
    }

    @Override
    public final Object invoke(Object value) {
        CallbackTracker stats = (CallbackTracker) value;
        int level = stats.warn > 0 ? 5 : stats.count > 0 ? 3 : 2;
        if (logger.isEnabled(level)) {
            logger.logMessage(level, "Handler callback %s stats: %s", stats.name, stats);
        }
        return Unit.INSTANCE;
    }
}
