/*
 * Runs a request handler's onRequest once and records the run. Each mode follows the same
 * sequence. If subject is a LogSink that is already disposed, it logs an error at level 5 and
 * skips the handler. Otherwise it adds a callback id to pending.callbacks, notes the start time,
 * calls the handler and routes any throwable into Dispatcher's pending state. It then takes that
 * state back, builds a CallbackRecord, stores it on pending.execPhase and on the stats holder's
 * exec stats, removes the id and finally calls Dispatcher.raiseSuppressed. Modes 0 and 1 use
 * callback id 300; every other mode uses 10.
 */
package app.dispatch2;

import io.renbeza.client.RequestHandlerOnRequest;

import client.internal.Disposable;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import app.logging.TaggedLogger;
import logging2.LogMessage;
import text.Strings;

public final class RequestExecTask extends Lambda implements Function0 {
    /**
     * Selects the branch in invoke: 0, 1 or anything else.
     */
    public final int mode;
    /**
     * Checked for being a disposed LogSink before the handler runs, and printed in the error
     * message when it is.
     */
    public final Object subject;
    /**
     * Optional request whose callbacks collection and execPhase record this execution; null skips
     * that bookkeeping.
     */
    public final RequestImpl pending;
    /**
     * Copied into each CallbackRecord as it is built; invoke reads it nowhere else.
     */
    public final boolean flagged;
    /**
     * Optional; when present, its exec stats receive the same record as pending.
     */
    public final AsyncHandler statsHolder;
    /**
     * Names the dispatch in the disposed-subject error message.
     */
    public final String label;
    public final RequestHandlerOnRequest handler;
    public final RequestImpl request;

    public final Object invoke() {
        int mode = this.mode;
        Unit unit = Unit.INSTANCE;
        RequestImpl request = this.request;
        RequestHandlerOnRequest handler = this.handler;
        Object subject = this.subject;
        RequestImpl pending = this.pending;
        AsyncHandler statsHolder = this.statsHolder;
        String label = this.label;
        int callbackId;
        Disposable disposable;
        TaggedLogger logger;
        int level;
        LogMessage msg;
        long startTime;
        Pair state;
        CallbackRecord event;
        Throwable cause;
        boolean suppress;
        boolean resumed;
        switch (mode) {
            case 0:
                callbackId = 300;
                // A subject that is not a LogSink gives null here and goes on to run the handler;
                // only a LogSink whose getDisposed() is true is refused.
                disposable = subject instanceof LogSink ? (LogSink) subject : null;
                if (disposable != null && disposable.getDisposed()) {
                    logger = Dispatcher.getActiveLogger();
                    if (logger != null) {
                        level = 5;
                        if (logger.logger.isEnabled(level)) {
                            // The IllegalStateException carries a stack trace and the label and
                            // subject text into the error log; it is not thrown here, and invoke
                            // still returns Unit.
                            msg = logger.logger.errorWith(new IllegalStateException(Strings.concat("!dispatch: ", label, " ~ ", subject)), "Cannot dispatch, disposed: %s ~ %s", label, subject);
                            if (msg != null) {
                                logger.withSpan(logger.logger.getTagName(), level, msg);
                            } else if (msg != null) {
                                logger.logAt(level, msg, logger.logger.getTagName());
                            }
                        }
                    }
                } else {
                    // The id is added before the call so pending.callbacks shows the handler as in
                    // progress while it runs; each completion path below removes it again before
                    // raiseSuppressed.
                    if (pending != null && pending.callbacks != null) {
                        pending.callbacks.add(callbackId);
                    }
                    // The start time is read just before onRequest, so the record covers only the
                    // handler call.
                    startTime = System.currentTimeMillis();
                    // Anything thrown in this block is stored as pending state instead of
                    // propagating.
                    try {
                        handler.onRequest(request);
                    } catch (Throwable event2) {
                        try {
                            Dispatcher.setPendingState(new Pair(event2, false));
                        } catch (Throwable event3) {
                            // Takes the pending state; its first element becomes the record's
                            // cause and its second the suppress flag passed on to raiseSuppressed.
                            state = Dispatcher.takePendingState();
                            cause = (Throwable) state.component1();
                            suppress = ((Boolean) state.component2()).booleanValue();
                            resumed = Dispatcher.isClientResumed();
                            // The record combines the id, the start time, the "exec" phase, the
                            // client-resumed flag read just before, flagged and the cause.
                            event = new CallbackRecord(callbackId, startTime, "exec", resumed, flagged, cause);
                            if (pending != null) {
                                pending.execPhase.record(event);
                                pending.callbacks.remove(callbackId);
                            }
                            if (statsHolder != null) {
                                statsHolder.getExecStats().record(event);
                            }
                            // Called last, after the record is stored on both pending and the
                            // stats holder, so the record exists even if this call throws.
                            Dispatcher.raiseSuppressed(callbackId, cause, suppress);
                            throw event3;
                        }
                        state = Dispatcher.takePendingState();
                        cause = (Throwable) state.component1();
                        suppress = ((Boolean) state.component2()).booleanValue();
                        resumed = Dispatcher.isClientResumed();
                        event = new CallbackRecord(callbackId, startTime, "exec", resumed, flagged, cause);
                        if (pending != null) {
                            pending.execPhase.record(event);
                            pending.callbacks.remove(callbackId);
                        }
                        if (statsHolder != null) {
                            statsHolder.getExecStats().record(event);
                        }
                        Dispatcher.raiseSuppressed(callbackId, cause, suppress);
                        // The caller gets Unit even though the handler threw; what becomes of the
                        // throwable is left to raiseSuppressed.
                        return unit;
                    }
                    // Normal completion repeats the same bookkeeping and still takes the pending
                    // state for the cause and flag.
                    state = Dispatcher.takePendingState();
                    cause = (Throwable) state.component1();
                    suppress = ((Boolean) state.component2()).booleanValue();
                    resumed = Dispatcher.isClientResumed();
                    event = new CallbackRecord(callbackId, startTime, "exec", resumed, flagged, cause);
                    if (pending != null) {
                        pending.execPhase.record(event);
                        pending.callbacks.remove(callbackId);
                    }
                    if (statsHolder != null) {
                        statsHolder.getExecStats().record(event);
                    }
                    Dispatcher.raiseSuppressed(callbackId, cause, suppress);
                }
                return unit;
            // Mode 1 repeats mode 0 step for step with the same id 300; keep the two branches in
            // step when changing either.
            case 1:
                callbackId = 300;
                disposable = subject instanceof LogSink ? (LogSink) subject : null;
                if (disposable != null && disposable.getDisposed()) {
                    logger = Dispatcher.getActiveLogger();
                    if (logger != null) {
                        level = 5;
                        if (logger.logger.isEnabled(level)) {
                            msg = logger.logger.errorWith(new IllegalStateException(Strings.concat("!dispatch: ", label, " ~ ", subject)), "Cannot dispatch, disposed: %s ~ %s", label, subject);
                            if (msg != null) {
                                logger.withSpan(logger.logger.getTagName(), level, msg);
                            } else if (msg != null) {
                                logger.logAt(level, msg, logger.logger.getTagName());
                            }
                        }
                    }
                } else {
                    if (pending != null && pending.callbacks != null) {
                        pending.callbacks.add(callbackId);
                    }
                    startTime = System.currentTimeMillis();
                    try {
                        handler.onRequest(request);
                    } catch (Throwable event4) {
                        try {
                            // Same routing as mode 0: the handler's throwable goes to Dispatcher
                            // with suppress set to false.
                            Dispatcher.setPendingState(new Pair(event4, false));
                        } catch (Throwable event5) {
                            state = Dispatcher.takePendingState();
                            cause = (Throwable) state.component1();
                            suppress = ((Boolean) state.component2()).booleanValue();
                            resumed = Dispatcher.isClientResumed();
                            event = new CallbackRecord(callbackId, startTime, "exec", resumed, flagged, cause);
                            if (pending != null) {
                                pending.execPhase.record(event);
                                pending.callbacks.remove(callbackId);
                            }
                            if (statsHolder != null) {
                                statsHolder.getExecStats().record(event);
                            }
                            Dispatcher.raiseSuppressed(callbackId, cause, suppress);
                            // Rethrows the failure from setPendingState only after the record has
                            // been kept and raiseSuppressed has run.
                            throw event5;
                        }
                        state = Dispatcher.takePendingState();
                        cause = (Throwable) state.component1();
                        suppress = ((Boolean) state.component2()).booleanValue();
                        resumed = Dispatcher.isClientResumed();
                        event = new CallbackRecord(callbackId, startTime, "exec", resumed, flagged, cause);
                        if (pending != null) {
                            pending.execPhase.record(event);
                            pending.callbacks.remove(callbackId);
                        }
                        if (statsHolder != null) {
                            statsHolder.getExecStats().record(event);
                        }
                        Dispatcher.raiseSuppressed(callbackId, cause, suppress);
                        // As in mode 0, a handler failure still ends with Unit.
                        return unit;
                    }
                    // Mode 1 success path; resumed comes from Dispatcher.isClientResumed() at this
                    // moment, after the handler has returned.
                    state = Dispatcher.takePendingState();
                    cause = (Throwable) state.component1();
                    suppress = ((Boolean) state.component2()).booleanValue();
                    resumed = Dispatcher.isClientResumed();
                    event = new CallbackRecord(callbackId, startTime, "exec", resumed, flagged, cause);
                    if (pending != null) {
                        pending.execPhase.record(event);
                        pending.callbacks.remove(callbackId);
                    }
                    if (statsHolder != null) {
                        statsHolder.getExecStats().record(event);
                    }
                    Dispatcher.raiseSuppressed(callbackId, cause, suppress);
                }
                return unit;
            // Any mode other than 0 or 1 lands here. It differs only in using callback id 10, so
            // its records, the callbacks collection and raiseSuppressed all see 10.
            default:
                callbackId = 10;
                disposable = subject instanceof LogSink ? (LogSink) subject : null;
                if (disposable != null && disposable.getDisposed()) {
                    logger = Dispatcher.getActiveLogger();
                    if (logger != null) {
                        level = 5;
                        if (logger.logger.isEnabled(level)) {
                            msg = logger.logger.errorWith(new IllegalStateException(Strings.concat("!dispatch: ", label, " ~ ", subject)), "Cannot dispatch, disposed: %s ~ %s", label, subject);
                            if (msg != null) {
                                logger.withSpan(logger.logger.getTagName(), level, msg);
                            } else if (msg != null) {
                                logger.logAt(level, msg, logger.logger.getTagName());
                            }
                        }
                    }
                } else {
                    // Adds id 10 to pending.callbacks; the removals below use the same id.
                    if (pending != null && pending.callbacks != null) {
                        pending.callbacks.add(callbackId);
                    }
                    startTime = System.currentTimeMillis();
                    try {
                        handler.onRequest(request);
                    } catch (Throwable event6) {
                        try {
                            // The handler's throwable is stored with suppress set to false, as in
                            // the other modes.
                            Dispatcher.setPendingState(new Pair(event6, false));
                        } catch (Throwable event7) {
                            state = Dispatcher.takePendingState();
                            cause = (Throwable) state.component1();
                            suppress = ((Boolean) state.component2()).booleanValue();
                            resumed = Dispatcher.isClientResumed();
                            event = new CallbackRecord(callbackId, startTime, "exec", resumed, flagged, cause);
                            if (pending != null) {
                                pending.execPhase.record(event);
                                pending.callbacks.remove(callbackId);
                            }
                            if (statsHolder != null) {
                                statsHolder.getExecStats().record(event);
                            }
                            Dispatcher.raiseSuppressed(callbackId, cause, suppress);
                            // The setPendingState failure propagates after bookkeeping, as in
                            // modes 0 and 1.
                            throw event7;
                        }
                        state = Dispatcher.takePendingState();
                        cause = (Throwable) state.component1();
                        suppress = ((Boolean) state.component2()).booleanValue();
                        resumed = Dispatcher.isClientResumed();
                        event = new CallbackRecord(callbackId, startTime, "exec", resumed, flagged, cause);
                        if (pending != null) {
                            pending.execPhase.record(event);
                            pending.callbacks.remove(callbackId);
                        }
                        if (statsHolder != null) {
                            statsHolder.getExecStats().record(event);
                        }
                        Dispatcher.raiseSuppressed(callbackId, cause, suppress);
                        // A handler failure still ends with Unit here, as in the other modes.
                        return unit;
                    }
                    // Normal completion for the default mode, with the same record built under id
                    // 10.
                    state = Dispatcher.takePendingState();
                    cause = (Throwable) state.component1();
                    suppress = ((Boolean) state.component2()).booleanValue();
                    resumed = Dispatcher.isClientResumed();
                    event = new CallbackRecord(callbackId, startTime, "exec", resumed, flagged, cause);
                    if (pending != null) {
                        pending.execPhase.record(event);
                        pending.callbacks.remove(callbackId);
                    }
                    if (statsHolder != null) {
                        statsHolder.getExecStats().record(event);
                    }
                    // raiseSuppressed gets id 10, so whatever it reports is tied to this mode's
                    // id.
                    Dispatcher.raiseSuppressed(callbackId, cause, suppress);
                }
                return unit;
        }
    }

    public RequestExecTask(Object subject, RequestImpl pending, boolean flagged, AsyncHandler statsHolder, String label, RequestHandlerOnRequest handler, RequestImpl request, int mode) {
        // Arity 0 matches invoke; mode, passed last, picks the branch invoke runs.
        super(0);
        this.mode = mode;
        this.subject = subject;
        this.pending = pending;
        this.flagged = flagged;
        this.statsHolder = statsHolder;
        this.label = label;
        this.handler = handler;
        this.request = request;
    }
}
