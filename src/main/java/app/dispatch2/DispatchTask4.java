/*
 * Runs a wrapped callback after recording how long it waited; ThreadDispatchTask hands it to
 * Formatter2.runNamed. invoke builds a wait-phase CallbackRecord. It logs a level-5 error when the
 * call ran off the expected looper and was not marked direct. It then appends the record to the
 * parent request and the stats holder, and sets Dispatcher's current handler and id around the
 * delegate call. On both success and throw, those slots are cleared and Dispatcher's pending state
 * is taken and passed to raiseSuppressed.
 */
package app.dispatch2;

import android.os.Handler;
import app.logging.TaggedLogger;
import logging.ExtendedLogger;
import logging2.LogMessage;

public final class DispatchTask4 extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final int id;
    public final long startTime;
    /**
     * True when the dispatch did not run on the handler's looper; ThreadDispatchTask passes the
     * negation of its isOnLooper check.
     */
    public final boolean waitTime;
    /**
     * Holds the constructor's direct flag; when it is set, the off-looper warning is never logged.
     */
    public final boolean srv;
    public final RequestImpl parent;
    public final AsyncHandler stats;
    public final Handler handler;
    public final kotlin.jvm.internal.Lambda delegate;

    public DispatchTask4(int id, long startTime, boolean waitTime, boolean direct, RequestImpl parent, AsyncHandler stats, Handler handler, kotlin.jvm.functions.Function0 function) {
        super(0);
        this.id = id;
        this.startTime = startTime;
        this.waitTime = waitTime;
        this.srv = direct;
        this.parent = parent;
        this.stats = stats;
        this.handler = handler;
        // The Function0 is stored as a Lambda and cast back to Function0 in invoke, so the
        // argument must be a Lambda subclass or this cast throws ClassCastException.
        this.delegate = (kotlin.jvm.internal.Lambda) function;
    }

    @Override
    public final Object invoke() {

        Boolean clientResumed = Dispatcher.isClientResumed();
        CallbackRecord record = new CallbackRecord(id, startTime, clientResumed, waitTime);

        TaggedLogger activeLogger = Dispatcher.getActiveLogger();
        // Warn only for a non-direct callback that ran off the looper: waitTime true with direct
        // false warns, and direct true never does.
        boolean warnWait = !srv && waitTime;

        if (activeLogger != null) {
            ExtendedLogger extendedLogger = activeLogger.logger;
            if (warnWait && extendedLogger.isEnabled(5)) {
                Thread activeThread = Thread.currentThread();
                // The message combines the handler, the current thread name and the formatted id;
                // the IllegalStateException is only handed to the logger and is never thrown.
                String message = handler + " - " + activeThread.getName() + ": " + CallbackIdFormatter.formatter.format(id, true);

                LogMessage logMessage = extendedLogger.errorWith(new IllegalStateException(message), "Dispatch callback on unexpected thread: %s", new Object[]{message});
                if (logMessage != null) {
                    activeLogger.withSpan(extendedLogger.getTagName(), 5, logMessage);
                } else {
                    if (logMessage != null) {
                        activeLogger.logAt(5, logMessage, extendedLogger.getTagName());
                    }
                }
            }
        }

        if (parent != null) {

            // waitPhase
            parent.waitPhase.add(record);
        }

        if (stats != null) {

            stats.getWaitStats().add(record);
        }

        // Set just before the delegate runs, so code it calls can read the active handler and id;
        // both slots are cleared on the normal path and on the throwing path.
        Dispatcher.currentHandler.set(handler);
        Dispatcher.currentId.set(this.id);

        try {

            ((kotlin.jvm.functions.Function0) delegate).invoke();

        } catch (Throwable clientFail) {
            Dispatcher.currentHandler.remove();
            Dispatcher.currentId.remove();

            kotlin.Pair errorRecord = Dispatcher.takePendingState();
            // The pending state is reported before the delegate's throwable is rethrown, so a
            // failing callback still has that state passed to raiseSuppressed.
            Dispatcher.raiseSuppressed(id, (Throwable) errorRecord.getFirst(), (Boolean) errorRecord.getSecond());

            throw clientFail;
        }

        Dispatcher.currentHandler.remove();
        Dispatcher.currentId.remove();

        kotlin.Pair errorRecord = Dispatcher.takePendingState();
        Dispatcher.raiseSuppressed(id, (Throwable) errorRecord.getFirst(), (Boolean) errorRecord.getSecond());

        return kotlin.Unit.INSTANCE;
    }
}
