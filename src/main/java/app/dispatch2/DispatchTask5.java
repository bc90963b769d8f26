/*
 * Wraps one callback call as a no-argument Kotlin function so it can be queued and run later, and
 * each of the four constructors fixes kind and fills target and payload with a different pair of
 * objects. When invoked, the task first checks whether the relevant object is disposed: the client
 * factory for kind 0, the outcome for kinds 1 and 2, and the function's argument for kind 3. If it
 * is disposed, the task only logs an error and returns. Otherwise it puts its id in the owning
 * request's callbacks deque and calls the callback. It then builds a CallbackRecord from the
 * thread's pending state held by Dispatcher, files it with the request and the handler's exec
 * stats, and lets Dispatcher.raiseSuppressed rethrow any pending error.
 */
package app.dispatch2;

import io.renbeza.client.CallerCallback;
import io.renbeza.client.Outcome;

import java.util.concurrent.ConcurrentLinkedDeque;

import client.internal.Disposable;
import factory.ClientFactory;
import app.logging.TaggedLogger;
import logging.ExtendedLogger;
import logging2.LogMessage;
import text.Strings;

/**
 * A queued callback run on the dispatch thread; {@code kind} selects which callback shape it invokes.
 */
public final class DispatchTask5 extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    /**
     * Selects the branch of invoke: 0 turns a Throwable into a failure for a CallbackDispatcher, 1
     * passes an Outcome to a CallerCallback, 2 passes an Outcome's failure to a
     * CallbackDispatcher, and 3 passes a value to a Function1; any other value also takes the
     * Function1 branch.
     */
    public final int kind;
    /**
     * Request that tracks this task; when null, nothing is added to a callbacks deque or an
     * execPhase list.
     */
    public final RequestImpl owner;
    /**
     * Pushed onto the request's callbacks deque before the call and removed after it; also copied
     * into the CallbackRecord and passed to raiseSuppressed.
     */
    public final int taskId;
    /**
     * Copied unchanged into every CallbackRecord this task writes.
     */
    public final boolean flagged;
    /**
     * Handler whose exec stats receive each record; when null, that step is skipped.
     */
    public final AsyncHandler statsSink;
    /**
     * Used only in the error message logged when the call is refused as disposed.
     */
    public final String label;
    /**
     * Meaning depends on kind: the CallbackDispatcher for kinds 0 and 2, the Outcome for kind 1,
     * and the function's argument for kind 3.
     */
    public final Object target;
    /**
     * Meaning depends on kind: the Throwable for kind 0, the Outcome for kind 2, the
     * CallerCallback for kind 1, and the function for kind 3.
     */
    public final Object payload;

    /**
     * Kind 0 keeps the raw error; it is converted by ClientFactory.toFailure only when the task
     * runs, not here.
     */
    public DispatchTask5(RequestImpl activeRequest, int taskId, boolean flagged, AsyncHandler asyncHandler, String label, CallbackDispatcher callbackDispatcher, Throwable error) {
        // Arity 0 matches Function0.invoke, which takes no arguments; every constructor passes the
        // same value.
        super(0);
        this.kind = 0;
        this.owner = activeRequest;
        this.taskId = taskId;
        this.flagged = flagged;
        this.statsSink = asyncHandler;
        this.label = label;
        this.target = callbackDispatcher;
        this.payload = error;
    }

    /**
     * Kind 2 keeps the outcome in payload and the dispatcher in target, the reverse of the kind 1
     * layout.
     */
    public DispatchTask5(Outcome outcome, RequestImpl activeRequest, int taskId, boolean flagged, AsyncHandler asyncHandler, String label, CallbackDispatcher callbackDispatcher) {
        super(0);
        this.kind = 2;
        this.payload = outcome;
        this.owner = activeRequest;
        this.taskId = taskId;
        this.flagged = flagged;
        this.statsSink = asyncHandler;
        this.label = label;
        this.target = callbackDispatcher;
    }

    /**
     * Kind 1 keeps the outcome in target and the caller callback in payload, so invoke reads the
     * result and failure from target.
     */
    public DispatchTask5(Outcome outcome, RequestImpl activeRequest, int taskId, boolean flagged, AsyncHandler asyncHandler, String label, CallerCallback callerCallback) {
        super(0);
        this.kind = 1;
        this.target = outcome;
        this.owner = activeRequest;
        this.taskId = taskId;
        this.flagged = flagged;
        this.statsSink = asyncHandler;
        this.label = label;
        this.payload = callerCallback;
    }

    /**
     * Kind 3 holds the function in payload and passes value to it as its only argument when the
     * task runs.
     */
    public DispatchTask5(Object value, RequestImpl activeRequest, int taskId, boolean flagged, AsyncHandler asyncHandler, String label, kotlin.jvm.functions.Function1 function) {
        super(0);
        this.kind = 3;
        this.target = value;
        this.owner = activeRequest;
        this.taskId = taskId;
        this.flagged = flagged;
        this.statsSink = asyncHandler;
        this.label = label;
        // The cast happens at construction, so a function that is not a Lambda subclass fails here
        // with ClassCastException rather than when the task runs.
        this.payload = (kotlin.jvm.internal.Lambda) function;
    }

    /**
     * Returns Unit on every path that does not throw. An exception from the callback reaches the
     * caller only after a CallbackRecord has been filed for it, because it is rethrown by
     * raiseSuppressed.
     */
    @Override
    public final Object invoke() {
        int kind = this.kind;
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        Object payload = this.payload;
        // Stays null unless the checked object is a LogSink; null means the disposal check cannot
        // block the call.
        Disposable disposable = null;
        Object target = this.target;
        int taskId = this.taskId;
        RequestImpl activeRequest = this.owner;
        AsyncHandler asyncHandler = this.statsSink;
        String label = this.label;
        // A callback failure is stored as pending state; the stats block after each call records it and re-raises it.
        switch (kind) {
            case 0:
                ClientFactory clientFactory = ClientFactory.instance;
                // Kind 0 checks the shared ClientFactory instance, not the target; a factory that
                // is not Disposable never blocks the call.
                Disposable factoryDisposable = clientFactory instanceof Disposable ? (Disposable) clientFactory : null;
                if (factoryDisposable != null && factoryDisposable.getDisposed()) {
                    ThreadLocal handlerLocal = Dispatcher.currentHandler;
                    TaggedLogger logger = Dispatcher.getActiveLogger();
                    if (logger != null) {
                        ExtendedLogger extendedLogger = logger.logger;
                        // Nothing is built or logged unless level 5 is enabled on this logger.
                        if (extendedLogger.isEnabled(5)) {
                            StringBuilder sb = new StringBuilder("!dispatch: ");
                            sb.append(label);
                            sb.append(" ~ ");
                            sb.append(clientFactory);
                            String description = sb.toString();
                            // The IllegalStateException only carries the description into the log
                            // and is not thrown. The task returns Unit without calling the
                            // dispatcher and without touching the request or the stats.
                            LogMessage message = extendedLogger.errorWith(new IllegalStateException(description), "Cannot dispatch, disposed: %s ~ %s", label, clientFactory);
                            if (message != null) {
                                logger.withSpan(extendedLogger.getTagName(), 5, message);
                            } else if (message != null) {
                                logger.logAt(5, message, extendedLogger.getTagName());
                            }
                        }
                    }
                } else {
                    // The id stays in the request's callbacks deque for the whole call and is
                    // taken out in the stats block that follows it.
                    if (activeRequest != null) {
                        ConcurrentLinkedDeque callbacks = activeRequest.callbacks;
                        if (callbacks != null) {
                            callbacks.add(Integer.valueOf(taskId));
                        }
                    }
                    // Taken before the call, so the record carries the time the callback began,
                    // not when it ended.
                    long currentTimeMillis = System.currentTimeMillis();
                    // The dispatcher gets null as its first argument and, as its second, the
                    // stored error converted to a failure.
                    try {
                        ((CallbackDispatcher) target).invoke(null, ClientFactory.toFailure((Throwable) payload, null, null));
                    } catch (Throwable error) {
                        try {
                            ThreadLocal handlerLocal = Dispatcher.currentHandler;
                            // Flag FALSE marks the error as thrown by the callback itself, so
                            // raiseSuppressed rethrows it without the suppressed-exception
                            // warning.
                            Dispatcher.setPendingState(new kotlin.Pair(error, Boolean.FALSE));
                        } catch (Throwable rethrown) {
                            // Reached only if storing the error itself fails. The record is still
                            // written, and if anything was already pending, raiseSuppressed throws
                            // that instead, so the storing failure escapes only when nothing was
                            // pending.
                            ThreadLocal handlerLocal = Dispatcher.currentHandler;
                            kotlin.Pair pendingState = Dispatcher.takePendingState();
                            Throwable pendingError = (Throwable) pendingState.getFirst();
                            boolean suppressed = ((Boolean) pendingState.getSecond()).booleanValue();
                            Boolean resumed = Dispatcher.isClientResumed();
                            boolean flagged = this.flagged;
                            int id = this.taskId;
                            CallbackRecord record = new CallbackRecord(id, currentTimeMillis, "exec", resumed, flagged, pendingError);
                            if (activeRequest != null) {
                                activeRequest.execPhase.add(record);
                                activeRequest.callbacks.remove(Integer.valueOf(taskId));
                            }
                            if (asyncHandler != null) {
                                asyncHandler.getExecStats().add(record);
                            }
                            Dispatcher.raiseSuppressed(taskId, pendingError, suppressed);
                            throw rethrown;
                        }
                        // Taking the state also clears it for this thread, so the next task on the
                        // same thread starts with nothing pending.
                        kotlin.Pair pendingState = Dispatcher.takePendingState();
                        Throwable pendingError = (Throwable) pendingState.getFirst();
                        boolean suppressed = ((Boolean) pendingState.getSecond()).booleanValue();
                        // Whether the client is resumed is sampled after the call, not at its
                        // start.
                        Boolean resumed = Dispatcher.isClientResumed();
                        boolean flagged = this.flagged;
                        int id = this.taskId;
                        // The record's error here is the exception just caught, so the exec stats
                        // show this failure next to its start time.
                        CallbackRecord record = new CallbackRecord(id, currentTimeMillis, "exec", resumed, flagged, pendingError);
                        if (activeRequest != null) {
                            activeRequest.execPhase.add(record);
                            // The id leaves the deque only after the call has finished or failed.
                            activeRequest.callbacks.remove(Integer.valueOf(taskId));
                        }
                        if (asyncHandler != null) {
                            asyncHandler.getExecStats().add(record);
                        }
                        // pendingError is the caught exception, so this call throws it and the
                        // return below is reached only if that state could not be read back.
                        Dispatcher.raiseSuppressed(taskId, pendingError, suppressed);
                        return unit;
                    }
                    ThreadLocal handlerLocal = Dispatcher.currentHandler;
                    // On the success path, a callback that reported a failure through
                    // Dispatcher.suppressDispatchError has left it pending with flag TRUE, so it
                    // is raised here with a warning. With nothing pending the pair is (null,
                    // FALSE) and raiseSuppressed returns normally.
                    kotlin.Pair pendingState = Dispatcher.takePendingState();
                    Throwable pendingError = (Throwable) pendingState.getFirst();
                    boolean suppressed = ((Boolean) pendingState.getSecond()).booleanValue();
                    Boolean resumed = Dispatcher.isClientResumed();
                    boolean flagged = this.flagged;
                    int id = this.taskId;
                    // On success the record's error is null unless the callback left one pending.
                    CallbackRecord record = new CallbackRecord(id, currentTimeMillis, "exec", resumed, flagged, pendingError);
                    if (activeRequest != null) {
                        activeRequest.execPhase.add(record);
                        activeRequest.callbacks.remove(Integer.valueOf(taskId));
                    }
                    if (asyncHandler != null) {
                        asyncHandler.getExecStats().add(record);
                    }
                    // Runs last, so the record is already filed when any pending error is thrown.
                    Dispatcher.raiseSuppressed(taskId, pendingError, suppressed);
                }
                return unit;
            case 1:
                // Kind 1 checks disposal of the outcome object itself, when it is a LogSink.
                if (target instanceof LogSink) {
                    disposable = (LogSink) target;
                }
                // An outcome that is not a LogSink is never treated as disposed, so the callback
                // always runs.
                if (disposable == null || !disposable.getDisposed()) {
                    if (activeRequest != null) {
                        ConcurrentLinkedDeque callbacks = activeRequest.callbacks;
                        if (callbacks != null) {
                            callbacks.add(Integer.valueOf(taskId));
                        }
                    }
                    long currentTimeMillis = System.currentTimeMillis();
                    try {
                        // The callback receives both the result and the failure of the stored
                        // outcome in one call.
                        Outcome outcome = (Outcome) target;
                        ((CallerCallback) payload).invoke(outcome.getResult(), outcome.getFailure());
                    } catch (Throwable error) {
                        try {
                            ThreadLocal handlerLocal = Dispatcher.currentHandler;
                            // Same pending-state handoff as in kind 0, so this error is rethrown
                            // without a warning.
                            Dispatcher.setPendingState(new kotlin.Pair(error, Boolean.FALSE));
                        } catch (Throwable rethrown) {
                            // Only when storing the error fails; the rules are the same as for the
                            // kind 0 branch.
                            ThreadLocal handlerLocal = Dispatcher.currentHandler;
                            kotlin.Pair pendingState = Dispatcher.takePendingState();
                            Throwable pendingError = (Throwable) pendingState.getFirst();
                            boolean suppressed = ((Boolean) pendingState.getSecond()).booleanValue();
                            Boolean resumed = Dispatcher.isClientResumed();
                            boolean flagged = this.flagged;
                            int id = this.taskId;
                            CallbackRecord record = new CallbackRecord(id, currentTimeMillis, "exec", resumed, flagged, pendingError);
                            if (activeRequest != null) {
                                activeRequest.execPhase.add(record);
                                activeRequest.callbacks.remove(Integer.valueOf(taskId));
                            }
                            if (asyncHandler != null) {
                                asyncHandler.getExecStats().add(record);
                            }
                            Dispatcher.raiseSuppressed(taskId, pendingError, suppressed);
                            throw rethrown;
                        }
                        // Reads back the error just stored and clears the slot for this thread.
                        kotlin.Pair pendingState = Dispatcher.takePendingState();
                        Throwable pendingError = (Throwable) pendingState.getFirst();
                        boolean suppressed = ((Boolean) pendingState.getSecond()).booleanValue();
                        Boolean resumed = Dispatcher.isClientResumed();
                        boolean flagged = this.flagged;
                        int id = this.taskId;
                        CallbackRecord record = new CallbackRecord(id, currentTimeMillis, "exec", resumed, flagged, pendingError);
                        if (activeRequest != null) {
                            activeRequest.execPhase.add(record);
                            activeRequest.callbacks.remove(Integer.valueOf(taskId));
                        }
                        if (asyncHandler != null) {
                            asyncHandler.getExecStats().add(record);
                        }
                        // Throws the caught error after it has been recorded.
                        Dispatcher.raiseSuppressed(taskId, pendingError, suppressed);
                        return unit;
                    }
                    ThreadLocal handlerLocal = Dispatcher.currentHandler;
                    // A suppressed failure reported during the callback is picked up and raised
                    // here.
                    kotlin.Pair pendingState = Dispatcher.takePendingState();
                    Throwable pendingError = (Throwable) pendingState.getFirst();
                    boolean suppressed = ((Boolean) pendingState.getSecond()).booleanValue();
                    Boolean resumed = Dispatcher.isClientResumed();
                    boolean flagged = this.flagged;
                    int id = this.taskId;
                    CallbackRecord record = new CallbackRecord(id, currentTimeMillis, "exec", resumed, flagged, pendingError);
                    if (activeRequest != null) {
                        activeRequest.execPhase.add(record);
                        activeRequest.callbacks.remove(Integer.valueOf(taskId));
                    }
                    if (asyncHandler != null) {
                        asyncHandler.getExecStats().add(record);
                    }
                    Dispatcher.raiseSuppressed(taskId, pendingError, suppressed);
                } else {
                    // Reached when the outcome is a disposed LogSink; the callback is skipped and
                    // only logged.
                    ThreadLocal handlerLocal = Dispatcher.currentHandler;
                    TaggedLogger logger = Dispatcher.getActiveLogger();
                    if (logger != null) {
                        ExtendedLogger extendedLogger = logger.logger;
                        if (extendedLogger.isEnabled(5)) {
                            // Same message as in kind 0, built with Strings.concat and naming the
                            // outcome instead of the factory.
                            String description = Strings.concat("!dispatch: ", label, " ~ ", target);
                            LogMessage message = extendedLogger.errorWith(new IllegalStateException(description), "Cannot dispatch, disposed: %s ~ %s", label, target);
                            if (message != null) {
                                logger.withSpan(extendedLogger.getTagName(), 5, message);
                            } else if (message != null) {
                                logger.logAt(5, message, extendedLogger.getTagName());
                            }
                        }
                    }
                }
                return unit;
            case 2:
                // Kind 2 keeps its outcome in payload, so the disposal check inspects payload
                // rather than target.
                Outcome outcome = (Outcome) payload;
                if ((Object) outcome instanceof LogSink) {
                    disposable = (LogSink) (Object) outcome;
                }
                // An outcome that is not a LogSink never blocks the call.
                if (disposable == null || !disposable.getDisposed()) {
                    if (activeRequest != null) {
                        ConcurrentLinkedDeque callbacks = activeRequest.callbacks;
                        if (callbacks != null) {
                            callbacks.add(Integer.valueOf(taskId));
                        }
                    }
                    long currentTimeMillis = System.currentTimeMillis();
                    // Only the outcome's failure is handed on; as in kind 0, the dispatcher's
                    // first argument is null and the outcome's result is not passed.
                    try {
                        ((CallbackDispatcher) target).invoke(null, outcome.getFailure());
                    } catch (Throwable error) {
                        try {
                            ThreadLocal handlerLocal = Dispatcher.currentHandler;
                            // Flag FALSE, so no suppressed warning precedes the rethrow.
                            Dispatcher.setPendingState(new kotlin.Pair(error, Boolean.FALSE));
                        } catch (Throwable rethrown) {
                            ThreadLocal handlerLocal = Dispatcher.currentHandler;
                            kotlin.Pair pendingState = Dispatcher.takePendingState();
                            Throwable pendingError = (Throwable) pendingState.getFirst();
                            boolean suppressed = ((Boolean) pendingState.getSecond()).booleanValue();
                            Boolean resumed = Dispatcher.isClientResumed();
                            boolean flagged = this.flagged;
                            int id = this.taskId;
                            CallbackRecord record = new CallbackRecord(id, currentTimeMillis, "exec", resumed, flagged, pendingError);
                            if (activeRequest != null) {
                                activeRequest.execPhase.add(record);
                                activeRequest.callbacks.remove(Integer.valueOf(taskId));
                            }
                            if (asyncHandler != null) {
                                asyncHandler.getExecStats().add(record);
                            }
                            Dispatcher.raiseSuppressed(taskId, pendingError, suppressed);
                            throw rethrown;
                        }
                        // Clears the slot and yields the caught error for the record.
                        kotlin.Pair pendingState = Dispatcher.takePendingState();
                        Throwable pendingError = (Throwable) pendingState.getFirst();
                        boolean suppressed = ((Boolean) pendingState.getSecond()).booleanValue();
                        Boolean resumed = Dispatcher.isClientResumed();
                        boolean flagged = this.flagged;
                        int id = this.taskId;
                        CallbackRecord record = new CallbackRecord(id, currentTimeMillis, "exec", resumed, flagged, pendingError);
                        if (activeRequest != null) {
                            activeRequest.execPhase.add(record);
                            activeRequest.callbacks.remove(Integer.valueOf(taskId));
                        }
                        if (asyncHandler != null) {
                            asyncHandler.getExecStats().add(record);
                        }
                        // Throws the caught error once the record is filed.
                        Dispatcher.raiseSuppressed(taskId, pendingError, suppressed);
                        return unit;
                    }
                    ThreadLocal handlerLocal = Dispatcher.currentHandler;
                    // Picks up any suppressed failure the dispatcher call left behind.
                    kotlin.Pair pendingState = Dispatcher.takePendingState();
                    Throwable pendingError = (Throwable) pendingState.getFirst();
                    boolean suppressed = ((Boolean) pendingState.getSecond()).booleanValue();
                    Boolean resumed = Dispatcher.isClientResumed();
                    boolean flagged = this.flagged;
                    int id = this.taskId;
                    CallbackRecord record = new CallbackRecord(id, currentTimeMillis, "exec", resumed, flagged, pendingError);
                    if (activeRequest != null) {
                        activeRequest.execPhase.add(record);
                        activeRequest.callbacks.remove(Integer.valueOf(taskId));
                    }
                    if (asyncHandler != null) {
                        asyncHandler.getExecStats().add(record);
                    }
                    Dispatcher.raiseSuppressed(taskId, pendingError, suppressed);
                } else {
                    // Reached for a disposed outcome; nothing is invoked and the request is not
                    // touched.
                    ThreadLocal handlerLocal = Dispatcher.currentHandler;
                    TaggedLogger logger = Dispatcher.getActiveLogger();
                    if (logger != null) {
                        ExtendedLogger extendedLogger = logger.logger;
                        if (extendedLogger.isEnabled(5)) {
                            StringBuilder sb = new StringBuilder("!dispatch: ");
                            sb.append(label);
                            sb.append(" ~ ");
                            sb.append(outcome);
                            String description = sb.toString();
                            LogMessage message = extendedLogger.errorWith(new IllegalStateException(description), "Cannot dispatch, disposed: %s ~ %s", label, outcome);
                            if (message != null) {
                                logger.withSpan(extendedLogger.getTagName(), 5, message);
                            } else if (message != null) {
                                logger.logAt(5, message, extendedLogger.getTagName());
                            }
                        }
                    }
                }
                return unit;
            default:
                // Kind 3, and any unrecognised kind, checks the function's argument for disposal.
                if (target instanceof LogSink) {
                    disposable = (LogSink) target;
                }
                if (disposable == null || !disposable.getDisposed()) {
                    if (activeRequest != null) {
                        // A null request or a null deque skips registration, but nothing else in
                        // the call changes.
                        ConcurrentLinkedDeque callbacks = activeRequest.callbacks;
                        if (callbacks != null) {
                            callbacks.add(Integer.valueOf(taskId));
                        }
                    }
                    long currentTimeMillis = System.currentTimeMillis();
                    // The payload was stored as kotlin.jvm.internal.Lambda and is cast back to the function type here.
                    try {
                        ((kotlin.jvm.functions.Function1) (kotlin.jvm.internal.Lambda) payload).invoke(target);
                    } catch (Throwable error) {
                        // The caught error is stored as pending rather than rethrown here, so it
                        // passes through the same record-then-raise block as the other kinds.
                        try {
                            ThreadLocal handlerLocal = Dispatcher.currentHandler;
                            Dispatcher.setPendingState(new kotlin.Pair(error, Boolean.FALSE));
                        } catch (Throwable rethrown) {
                            // Only when storing the error fails; the record is still filed before
                            // anything is thrown.
                            ThreadLocal handlerLocal = Dispatcher.currentHandler;
                            kotlin.Pair pendingState = Dispatcher.takePendingState();
                            Throwable pendingError = (Throwable) pendingState.getFirst();
                            boolean suppressed = ((Boolean) pendingState.getSecond()).booleanValue();
                            Boolean resumed = Dispatcher.isClientResumed();
                            boolean flagged = this.flagged;
                            int id = this.taskId;
                            CallbackRecord record = new CallbackRecord(id, currentTimeMillis, "exec", resumed, flagged, pendingError);
                            if (activeRequest != null) {
                                activeRequest.execPhase.add(record);
                                activeRequest.callbacks.remove(Integer.valueOf(taskId));
                            }
                            if (asyncHandler != null) {
                                asyncHandler.getExecStats().add(record);
                            }
                            Dispatcher.raiseSuppressed(taskId, pendingError, suppressed);
                            throw rethrown;
                        }
                        // Clears the slot and yields the caught error for the record.
                        kotlin.Pair pendingState = Dispatcher.takePendingState();
                        Throwable pendingError = (Throwable) pendingState.getFirst();
                        boolean suppressed = ((Boolean) pendingState.getSecond()).booleanValue();
                        Boolean resumed = Dispatcher.isClientResumed();
                        boolean flagged = this.flagged;
                        int id = this.taskId;
                        CallbackRecord record = new CallbackRecord(id, currentTimeMillis, "exec", resumed, flagged, pendingError);
                        if (activeRequest != null) {
                            activeRequest.execPhase.add(record);
                            activeRequest.callbacks.remove(Integer.valueOf(taskId));
                        }
                        if (asyncHandler != null) {
                            asyncHandler.getExecStats().add(record);
                        }
                        // Rethrows the function's exception after it has been recorded.
                        Dispatcher.raiseSuppressed(taskId, pendingError, suppressed);
                        return unit;
                    }
                    ThreadLocal handlerLocal = Dispatcher.currentHandler;
                    // A failure the function reported through suppressDispatchError surfaces here
                    // with a warning.
                    kotlin.Pair pendingState = Dispatcher.takePendingState();
                    Throwable pendingError = (Throwable) pendingState.getFirst();
                    boolean suppressed = ((Boolean) pendingState.getSecond()).booleanValue();
                    Boolean resumed = Dispatcher.isClientResumed();
                    boolean flagged = this.flagged;
                    int id = this.taskId;
                    CallbackRecord record = new CallbackRecord(id, currentTimeMillis, "exec", resumed, flagged, pendingError);
                    if (activeRequest != null) {
                        activeRequest.execPhase.add(record);
                        activeRequest.callbacks.remove(Integer.valueOf(taskId));
                    }
                    if (asyncHandler != null) {
                        asyncHandler.getExecStats().add(record);
                    }
                    Dispatcher.raiseSuppressed(taskId, pendingError, suppressed);
                } else {
                    // Disposed argument: the function is not called and only an error is logged.
                    ThreadLocal handlerLocal = Dispatcher.currentHandler;
                    TaggedLogger logger = Dispatcher.getActiveLogger();
                    if (logger != null) {
                        ExtendedLogger extendedLogger = logger.logger;
                        if (extendedLogger.isEnabled(5)) {
                            String description = Strings.concat("!dispatch: ", label, " ~ ", target);
                            LogMessage message = extendedLogger.errorWith(new IllegalStateException(description), "Cannot dispatch, disposed: %s ~ %s", label, target);
                            if (message != null) {
                                logger.withSpan(extendedLogger.getTagName(), 5, message);
                            } else if (message != null) {
                                logger.logAt(5, message, extendedLogger.getTagName());
                            }
                        }
                    }
                }
                // Unit is returned both after a logged refusal and after a call that left nothing
                // pending.
                return unit;
        }
    }
}
