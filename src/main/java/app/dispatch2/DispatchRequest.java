/*
 * One zero-argument function whose kind field selects which callback to run, wrapped in the same
 * disposal check and bookkeeping used by the other dispatch tasks. Kinds 0 and 1 call onFailure on
 * the target's configured action, with the receiver as a RequestDispatcher and the output as a
 * FailureImpl, tracking code 110. Any other kind calls onRequestOptions on the receiver with the
 * output as a RequestOptionsImpl, tracking code 310. When the target is not disposed, the code is
 * added to the owner's callback deque and the callback runs. Its outcome is then recorded in the
 * owner's exec tracker and the handler's stats, the code is removed, and raiseSuppressed is
 * called.
 */
package app.dispatch2;

import app.logging.TaggedLogger;
import io.renbeza.client.Output;
import io.renbeza.client.RequestHandlerOnRequestOptions;
import logging.ExtendedLogger;
import logging2.LogMessage;

import java.util.concurrent.ConcurrentLinkedDeque;

public final class DispatchRequest extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    /**
     * Selects the branch in invoke: 0 or 1 for the failure callback, any other value, including
     * negatives, for request options.
     */
    public final int kind;
    public final RequestImpl target;
    public final RequestImpl owner;
    public final boolean flag;
    public final AsyncHandler handler;
    public final String name;
    /**
     * Its required type depends on kind: a RequestDispatcher for 0 and 1, a
     * RequestHandlerOnRequestOptions otherwise. The cast happens inside the try, so a mismatch is
     * caught and recorded like any callback error.
     */
    public final Object receiver;
    public final RequestImpl request;
    /**
     * Cast by kind as well, to FailureImpl or RequestOptionsImpl, also inside the try.
     */
    public final Output output;

    public DispatchRequest(RequestImpl target, RequestImpl owner, boolean flag, AsyncHandler handler, String name, Object receiver, RequestImpl request, Output output, int kind) {
        super(0);
        this.kind = kind;
        this.target = target;
        this.owner = owner;
        this.flag = flag;
        this.handler = handler;
        this.name = name;
        this.receiver = receiver;
        this.request = request;
        this.output = output;
    }

    /**
     * Returns kotlin.Unit.INSTANCE on every normal exit. The only exception that leaves this method is one
     * thrown while storing the pending state.
     */
    @Override
    public final Object invoke() {
        int kind = this.kind;
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        Output output = this.output;
        RequestImpl request = this.request;
        Object receiver = this.receiver;
        RequestImpl target = this.target;
        RequestImpl owner = this.owner;
        AsyncHandler handler = this.handler;
        String name = this.name;
        // Each case returns unit on its own, so there is no fall-through between cases.
        switch (kind) {
            case 0:
                {
                    // Bookkeeping goes to owner even though disposal is tested on target.
                    CallbackTracker execPhase = owner.execPhase;
                    ConcurrentLinkedDeque callbacks = owner.callbacks;
                    // The deque element is this boxed value, but both CallbackRecord constructions
                    // and both raiseSuppressed calls below use the literal 110. Changing one
                    // without the others would record under one code and remove another.
                    Integer code = 110;
                    // Disposed target: log and return unit without touching callbacks or either
                    // tracker.
                    if (target.getDisposed()) {
                        ThreadLocal current = Dispatcher.currentHandler;
                        TaggedLogger logger = Dispatcher.getActiveLogger();
                        if (logger != null) {
                            ExtendedLogger log = logger.logger;
                            // The message and its IllegalStateException are built only when level
                            // 5 is enabled.
                            if (log.isEnabled(5)) {
                                LogMessage message = log.errorWith(new IllegalStateException("!dispatch: " + name + " ~ " + target),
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
                        // Taken before the callback runs, so the record holds the start time
                        // whether the callback returns or throws.
                        long currentTimeMillis = System.currentTimeMillis();
                        try {
                            // The receiver and output casts sit inside the try, so a wrong type
                            // becomes a recorded ClassCastException rather than escaping.
                            target.config.action.onFailure((RequestDispatcher) receiver, request, (FailureImpl) output);
                        } catch (Throwable error) {
                            try {
                                ThreadLocal current = Dispatcher.currentHandler;
                                // Stores the error with a FALSE flag, which is read straight back
                                // below and handed to raiseSuppressed.
                                Dispatcher.setPendingState(new kotlin.Pair(error, Boolean.FALSE));
                            } catch (Throwable inner) {
                                ThreadLocal current = Dispatcher.currentHandler;
                                kotlin.Pair pending = Dispatcher.takePendingState();
                                Throwable throwable = (Throwable) pending.getFirst();
                                boolean pendingFlag = (Boolean) pending.getSecond();
                                CallbackRecord record = new CallbackRecord(110, currentTimeMillis, "exec", Boolean.valueOf(Dispatcher.isClientResumed()), flag, throwable);
                                execPhase.record(record);
                                callbacks.remove(code);
                                if (handler != null) {
                                    handler.getExecStats().record(record);
                                }
                                Dispatcher.raiseSuppressed(110, throwable, pendingFlag);
                                throw inner;
                            }
                            // Reads back the pair just stored, so the record carries the
                            // callback's error.
                            kotlin.Pair pending = Dispatcher.takePendingState();
                            Throwable throwable = (Throwable) pending.getFirst();
                            boolean pendingFlag = (Boolean) pending.getSecond();
                            CallbackRecord record = new CallbackRecord(110, currentTimeMillis, "exec", Boolean.valueOf(Dispatcher.isClientResumed()), flag, throwable);
                            // The record goes in first, then the code is dropped, then the
                            // optional handler stats are written.
                            execPhase.record(record);
                            callbacks.remove(code);
                            if (handler != null) {
                                handler.getExecStats().record(record);
                            }
                            // Called after all recording, so if it throws, the bookkeeping is
                            // already done.
                            Dispatcher.raiseSuppressed(110, throwable, pendingFlag);
                            // Returning here keeps the normal-completion block below from
                            // recording this callback a second time.
                            return unit;
                        }
                        // Reached only when the callback returned normally. The pair is taken
                        // without this call having stored one, so the record's throwable is
                        // whatever Dispatcher hands back.
                        ThreadLocal current = Dispatcher.currentHandler;
                        kotlin.Pair pending = Dispatcher.takePendingState();
                        Throwable throwable = (Throwable) pending.getFirst();
                        boolean pendingFlag = (Boolean) pending.getSecond();
                        CallbackRecord record = new CallbackRecord(110, currentTimeMillis, "exec", Boolean.valueOf(Dispatcher.isClientResumed()), flag, throwable);
                        execPhase.record(record);
                        callbacks.remove(code);
                        if (handler != null) {
                            handler.getExecStats().record(record);
                        }
                        // Same final step as the failure path; the flag comes from the taken pair.
                        Dispatcher.raiseSuppressed(110, throwable, pendingFlag);
                    }
                    return unit;
                }
            // Takes the same steps, code and onFailure call as kind 0.
            case 1:
                {
                    CallbackTracker execPhase = owner.execPhase;
                    ConcurrentLinkedDeque callbacks = owner.callbacks;
                    // As in kind 0, the literal 110 below must stay equal to this boxed value for
                    // add and remove to match the recorded code.
                    Integer code = 110;
                    // The disposed check again uses target while all recording uses owner.
                    if (target.getDisposed()) {
                        ThreadLocal current = Dispatcher.currentHandler;
                        TaggedLogger logger = Dispatcher.getActiveLogger();
                        if (logger != null) {
                            ExtendedLogger log = logger.logger;
                            // Nothing is built or logged when level 5 is disabled or no active
                            // logger exists.
                            if (log.isEnabled(5)) {
                                LogMessage message = log.errorWith(new IllegalStateException("!dispatch: " + name + " ~ " + target),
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
                        // Start time for the record, captured before onFailure runs.
                        long currentTimeMillis = System.currentTimeMillis();
                        try {
                            // A receiver that is not a RequestDispatcher, or an output that is not
                            // a FailureImpl, is caught below.
                            target.config.action.onFailure((RequestDispatcher) receiver, request, (FailureImpl) output);
                        } catch (Throwable error) {
                            try {
                                ThreadLocal current = Dispatcher.currentHandler;
                                // The caught error is parked with a FALSE flag for the
                                // takePendingState call that follows.
                                Dispatcher.setPendingState(new kotlin.Pair(error, Boolean.FALSE));
                            } catch (Throwable inner) {
                                ThreadLocal current = Dispatcher.currentHandler;
                                kotlin.Pair pending = Dispatcher.takePendingState();
                                Throwable throwable = (Throwable) pending.getFirst();
                                boolean pendingFlag = (Boolean) pending.getSecond();
                                CallbackRecord record = new CallbackRecord(110, currentTimeMillis, "exec", Boolean.valueOf(Dispatcher.isClientResumed()), flag, throwable);
                                execPhase.record(record);
                                callbacks.remove(code);
                                if (handler != null) {
                                    handler.getExecStats().record(record);
                                }
                                Dispatcher.raiseSuppressed(110, throwable, pendingFlag);
                                throw inner;
                            }
                            // Takes back the pair stored above; its first element is the onFailure
                            // error.
                            kotlin.Pair pending = Dispatcher.takePendingState();
                            Throwable throwable = (Throwable) pending.getFirst();
                            boolean pendingFlag = (Boolean) pending.getSecond();
                            CallbackRecord record = new CallbackRecord(110, currentTimeMillis, "exec", Boolean.valueOf(Dispatcher.isClientResumed()), flag, throwable);
                            // The record precedes removal of the code, as in every branch.
                            execPhase.record(record);
                            callbacks.remove(code);
                            if (handler != null) {
                                handler.getExecStats().record(record);
                            }
                            Dispatcher.raiseSuppressed(110, throwable, pendingFlag);
                            // Early return; without it the normal-completion bookkeeping would run
                            // as well.
                            return unit;
                        }
                        // Normal completion: the taken pair supplies the throwable and flag for
                        // the record.
                        ThreadLocal current = Dispatcher.currentHandler;
                        kotlin.Pair pending = Dispatcher.takePendingState();
                        Throwable throwable = (Throwable) pending.getFirst();
                        boolean pendingFlag = (Boolean) pending.getSecond();
                        CallbackRecord record = new CallbackRecord(110, currentTimeMillis, "exec", Boolean.valueOf(Dispatcher.isClientResumed()), flag, throwable);
                        execPhase.record(record);
                        callbacks.remove(code);
                        if (handler != null) {
                            handler.getExecStats().record(record);
                        }
                        // Last step on the normal path before unit is returned.
                        Dispatcher.raiseSuppressed(110, throwable, pendingFlag);
                    }
                    return unit;
                }
            // Any kind other than 0 or 1, for example 2 or -1, lands here and tracks 310 instead
            // of 110.
            default:
                {
                    CallbackTracker execPhase = owner.execPhase;
                    ConcurrentLinkedDeque callbacks = owner.callbacks;
                    // The literal 310 in the records and raiseSuppressed calls below must stay
                    // equal to this boxed value.
                    Integer code = 310;
                    // Disposal of target still blocks the options callback entirely, with only a
                    // level 5 log.
                    if (target.getDisposed()) {
                        ThreadLocal current = Dispatcher.currentHandler;
                        TaggedLogger logger = Dispatcher.getActiveLogger();
                        if (logger != null) {
                            ExtendedLogger log = logger.logger;
                            if (log.isEnabled(5)) {
                                LogMessage message = log.errorWith(new IllegalStateException("!dispatch: " + name + " ~ " + target),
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
                        // Start time for the options record.
                        long currentTimeMillis = System.currentTimeMillis();
                        // The receiver cast to RequestHandlerOnRequestOptions and the output cast
                        // to RequestOptionsImpl happen inside this try, so a mismatch is recorded
                        // under 310.
                        try {
                            ((RequestHandlerOnRequestOptions) receiver).onRequestOptions(request, (RequestOptionsImpl) output);
                        } catch (Throwable error) {
                            try {
                                ThreadLocal current = Dispatcher.currentHandler;
                                // Parks the error with a FALSE flag for the take below.
                                Dispatcher.setPendingState(new kotlin.Pair(error, Boolean.FALSE));
                            } catch (Throwable inner) {
                                ThreadLocal current = Dispatcher.currentHandler;
                                kotlin.Pair pending = Dispatcher.takePendingState();
                                Throwable throwable = (Throwable) pending.getFirst();
                                boolean pendingFlag = (Boolean) pending.getSecond();
                                CallbackRecord record = new CallbackRecord(310, currentTimeMillis, "exec", Boolean.valueOf(Dispatcher.isClientResumed()), flag, throwable);
                                execPhase.record(record);
                                callbacks.remove(code);
                                if (handler != null) {
                                    handler.getExecStats().record(record);
                                }
                                Dispatcher.raiseSuppressed(310, throwable, pendingFlag);
                                throw inner;
                            }
                            // Takes back the stored pair so the record carries the options
                            // callback's error.
                            kotlin.Pair pending = Dispatcher.takePendingState();
                            Throwable throwable = (Throwable) pending.getFirst();
                            boolean pendingFlag = (Boolean) pending.getSecond();
                            CallbackRecord record = new CallbackRecord(310, currentTimeMillis, "exec", Boolean.valueOf(Dispatcher.isClientResumed()), flag, throwable);
                            execPhase.record(record);
                            callbacks.remove(code);
                            if (handler != null) {
                                handler.getExecStats().record(record);
                            }
                            Dispatcher.raiseSuppressed(310, throwable, pendingFlag);
                            // Returns so the normal-path block below does not record again.
                            return unit;
                        }
                        // Reached only when onRequestOptions returned normally.
                        ThreadLocal current = Dispatcher.currentHandler;
                        kotlin.Pair pending = Dispatcher.takePendingState();
                        Throwable throwable = (Throwable) pending.getFirst();
                        boolean pendingFlag = (Boolean) pending.getSecond();
                        CallbackRecord record = new CallbackRecord(310, currentTimeMillis, "exec", Boolean.valueOf(Dispatcher.isClientResumed()), flag, throwable);
                        execPhase.record(record);
                        callbacks.remove(code);
                        if (handler != null) {
                            handler.getExecStats().record(record);
                        }
                        // Runs after both trackers hold the record.
                        Dispatcher.raiseSuppressed(310, throwable, pendingFlag);
                    }
                    return unit;
                }
        }
    }
}
