/*
 * A zero-argument Kotlin function that runs one capabilities call on the request and records how
 * it ended. If the target is disposed, it only logs an error at level 5 through the active tagged
 * logger. Otherwise it adds code 110 to the owner's callback deque and stamps the start time
 * before making the call. Any throwable is handed to Dispatcher as pending state and taken back. A
 * CallbackRecord is then written to the owner's exec tracker and, when a handler exists, to its
 * exec stats, and raiseSuppressed is called.
 */
package app.dispatch2;

import app.logging.TaggedLogger;
import client.internal.Disposable;
import logging.ExtendedLogger;
import logging2.LogMessage;

import java.util.concurrent.ConcurrentLinkedDeque;

public final class CapabilitiesTask extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final RequestImpl target;
    public final RequestImpl owner;
    public final boolean flag;
    public final AsyncHandler handler;
    public final String name;
    public final RequestDispatcher dispatcher;
    public final RequestImpl request;
    public final FailureImpl failure;
    public final long time;

    public CapabilitiesTask(
            RequestImpl target,
            RequestImpl owner,
            boolean flag,
            AsyncHandler handler,
            String name,
            ActionSession session,
            RequestDispatcher dispatcher,
            RequestImpl request,
            FailureImpl failure,
            long time) {
        super(0);
        this.target = target;
        this.owner = owner;
        this.flag = flag;
        this.handler = handler;
        this.name = name;
        this.dispatcher = dispatcher;
        this.request = request;
        this.failure = failure;
        this.time = time;
    }

    @Override
    public final Object invoke() {
        AsyncHandler handler = this.handler;
        RequestImpl owner = this.owner;
        // Both come from owner, not target: disposal is tested on target while all bookkeeping
        // lands on owner, so the two can be different requests.
        CallbackTracker execPhase = owner.execPhase;
        ConcurrentLinkedDeque callbacks = owner.callbacks;
        // Kept as a boxed Integer so add and the later remove(Object) both act on the element
        // value 110.
        Integer code = 110;
        Disposable target = this.target;
        // A disposed target short-circuits: nothing is added to callbacks, no record is made, and
        // unit is returned.
        if (target.getDisposed()) {
            ThreadLocal current = Dispatcher.currentHandler;
            TaggedLogger logger = Dispatcher.getActiveLogger();
            if (logger != null) {
                ExtendedLogger log = logger.logger;
                // The message and the IllegalStateException passed with it are built only when
                // level 5 is enabled.
                if (log.isEnabled(5)) {
                    String name = this.name;
                    LogMessage message = log.errorWith(
                            new IllegalStateException(
                                    "!dispatch: " + name + " ~ " + target),
                            "Cannot dispatch, disposed: %s ~ %s", name, target);
                    if (message != null) {
                        logger.withSpan(log.getTagName(), 5, message);
                    } else if (message != null) {
                        logger.logAt(5, message, log.getTagName());
                    }
                }
            }
        } else {
            if (callbacks != null) {
                callbacks.add(code);
            }
            // Captured before the call, so the record carries the moment execution started rather
            // than when it failed.
            long currentTimeMillis = System.currentTimeMillis();
            try {
                this.request.getCapabilities();
                // Always fails with a NullPointerException, which is recorded below
                throw null;
            } catch (Throwable error) {
                try {
                    ThreadLocal current = Dispatcher.currentHandler;
                    // The caught error is parked with a FALSE flag so that the shared bookkeeping
                    // below reads it back through takePendingState and passes the flag on.
                    Dispatcher.setPendingState(new kotlin.Pair(error, Boolean.FALSE));
                } catch (Throwable inner) {
                    ThreadLocal current = Dispatcher.currentHandler;
                    kotlin.Pair pending = Dispatcher.takePendingState();
                    Throwable throwable = (Throwable) pending.getFirst();
                    boolean pendingFlag = (Boolean) pending.getSecond();
                    CallbackRecord record =
                            new CallbackRecord(
                                    110,
                                    currentTimeMillis,
                                    "exec",
                                    Boolean.valueOf(Dispatcher.isClientResumed()),
                                    this.flag,
                                    throwable);
                    // The record goes in first, then the code added at the start is removed,
                    // closing this callback's entry.
                    execPhase.record(record);
                    callbacks.remove(code);
                    if (handler != null) {
                        handler.getExecStats().record(record);
                    }
                    // Comes after every record is written, so if it throws, the bookkeeping is
                    // already complete.
                    Dispatcher.raiseSuppressed(110, throwable, pendingFlag);
                    throw inner;
                }
                // Takes back the pair stored just above, so the record's throwable is the error
                // caught from the call.
                kotlin.Pair pending = Dispatcher.takePendingState();
                Throwable throwable = (Throwable) pending.getFirst();
                boolean pendingFlag = (Boolean) pending.getSecond();
                CallbackRecord record =
                        new CallbackRecord(
                                110,
                                currentTimeMillis,
                                "exec",
                                Boolean.valueOf(Dispatcher.isClientResumed()),
                                this.flag,
                                throwable);
                execPhase.record(record);
                callbacks.remove(code);
                if (handler != null) {
                    handler.getExecStats().record(record);
                }
                Dispatcher.raiseSuppressed(110, throwable, pendingFlag);
            }
        }
        // Reached after the disposed log or after the caught failure has been recorded.
        return kotlin.Unit.INSTANCE;
    }
}
