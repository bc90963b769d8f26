/*
 * Wraps one client callback so its execution is timed and recorded against the owning request and
 * the stats holder. invoke first checks whether the client is a disposed LogSink: for kind 0 that
 * client is the ClientFactory holder, for kind 1 it is targets. If it is disposed, invoke logs a
 * level-5 error and returns without any call. Otherwise it adds the id to the parent's callbacks
 * deque and calls the client. On every exit it builds an exec CallbackRecord from Dispatcher's
 * pending state, adds it to execPhase and the stats holder, removes the id and calls
 * raiseSuppressed. A client exception is parked as pending state and reported, not rethrown.
 */
package app.dispatch2;

import android.content.Context;

import app.logging.TaggedLogger;
import app.model.ClientLambda;
import callbacks.TargetsCallback;
import client.internal.Disposable;
import text.Strings;
import factory.ClientFactory;
import io.renbeza.client.MustRemainInBackground;
import io.renbeza.client.RenbezaOnTargets;
import logging.ExtendedLogger;
import logging2.LogMessage;

import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * Runs one client callback and records its exec phase. kind 0 calls RenbezaOnTargets.onTargets,
 * and any other kind calls MustRemainInBackground.onResult. The fields are typed Object because
 * the two constructors store different types in the same slots, and invoke casts them back by
 * kind.
 */
public final class ExecTask extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final RequestImpl parent;
    public final int id;
    public final boolean isAsync;
    public final AsyncHandler statsHolder;
    public final String label;
    public final Object targets;
    public final Object context;
    public final Object listener;
    public final Object data;
    public final Object result;

    /**
     * Kind 0 slots: targets receives onTargets, and context and listener are its Context and Map
     * arguments. data and result are passed into the TargetsCallback along with targets and
     * listener.
     */
    public ExecTask(RequestImpl parent, int id, boolean isAsync, AsyncHandler statsHolder, String label, RenbezaOnTargets targets, Context context, Map listener, ClientLambda data, CallbackDispatcher result) {
        super(0);
        this.kind = 0;
        this.parent = parent;
        this.id = id;
        this.isAsync = isAsync;
        this.statsHolder = statsHolder;
        this.label = label;
        this.targets = targets;
        this.context = context;
        this.listener = listener;
        this.data = data;
        this.result = result;
    }

    /**
     * kind 1 slots: context is the onResult receiver, listener the RequestImpl passed to it and
     * result an FailureImpl. targets is only checked for disposal.
     */
    public ExecTask(Object targets, RequestImpl parent, int id, boolean isAsync, AsyncHandler statsHolder, String label, MustRemainInBackground context, RequestImpl listener, Object data, FailureImpl result) {
        super(0);
        this.kind = 1;
        this.targets = targets;
        this.parent = parent;
        this.id = id;
        this.isAsync = isAsync;
        this.statsHolder = statsHolder;
        this.label = label;
        this.context = context;
        this.listener = listener;
        this.data = data;
        this.result = result;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: {
                kotlin.Unit unitValue = kotlin.Unit.INSTANCE;

                Object clientHolder = ClientFactory.CLIENT_HOLDER;
                // Kind 0 judges disposal by the global client holder, not by targets as kind 1
                // does; a holder that is not a LogSink counts as live.
                Disposable disposable = clientHolder instanceof LogSink ? (LogSink) clientHolder : null;
                if (disposable != null && disposable.getDisposed()) {
                    TaggedLogger activeLogger = Dispatcher.getActiveLogger();
                    if (activeLogger != null) {
                        ExtendedLogger extendedLogger = activeLogger.logger;
                        if (extendedLogger.isEnabled(5)) {
                            // This text goes only into the IllegalStateException; the log entry
                            // uses the format string, with label and holder as its arguments.
                            String message = "!dispatch: " + this.label + " ~ " + clientHolder;
                            LogMessage logMessage = extendedLogger.errorWith(new IllegalStateException(message), "Cannot dispatch, disposed: %s ~ %s", new Object[]{this.label, clientHolder});
                            if (logMessage != null) {
                                activeLogger.withSpan(extendedLogger.getTagName(), 5, logMessage);
                            } else {
                                if (logMessage != null) {
                                    activeLogger.logAt(5, logMessage, extendedLogger.getTagName());
                                }
                            }
                        }
                    }

                    // A disposed client gets no call and no exec record, and its id was never
                    // added to callbacks, so nothing has to be removed.
                    return unitValue;
                } else {
                    if (this.parent != null) {
                        ConcurrentLinkedDeque concurrentLinkedDeque = this.parent.callbacks;
                        if (concurrentLinkedDeque != null) {
                            // The id stays in the deque while the client runs and is removed after
                            // the exec record is written.
                            concurrentLinkedDeque.add(Integer.valueOf(this.id));
                        }
                    }

                    // Wall-clock time taken after the id is pushed and before the client call; it
                    // becomes the start time of the exec record on every exit path.
                    long startTimeMillis = System.currentTimeMillis();

                    try {
                        // Each invocation creates its own BooleanRef, so no flag state carries
                        // over between calls of this task.
                        kotlin.jvm.internal.Ref.BooleanRef dr = new kotlin.jvm.internal.Ref.BooleanRef();
                        ((RenbezaOnTargets) this.targets).onTargets((Context) this.context, (Map) this.listener, new TargetsCallback(dr, (RenbezaOnTargets) this.targets, (Map) this.listener, (ClientLambda) this.data, (CallbackDispatcher) this.result));
                    } catch (Throwable clientFail) {
                        try {
                            // The client's throwable is paired with false and parked as pending
                            // state, so the takePendingState below returns it and raiseSuppressed
                            // reports it instead of letting it escape invoke.
                            kotlin.Pair errorRecord = new kotlin.Pair(clientFail, false);
                            Dispatcher.setPendingState(errorRecord);
                        } catch (Throwable callbackFail) {

                            // Runs only if setPendingState itself throws; the record is still
                            // written and raiseSuppressed called before that second throwable
                            // propagates.
                            kotlin.Pair pendingState = Dispatcher.takePendingState();
                            Throwable error = (Throwable) pendingState.getFirst();
                            boolean b = (boolean) (Boolean) pendingState.getSecond();

                            Boolean clientResumed = Dispatcher.isClientResumed();
                            CallbackRecord record = new CallbackRecord(this.id, startTimeMillis, "exec", clientResumed, this.isAsync, error);

                            // exec phase
                            if (this.parent != null) {
                                parent.execPhase.add(record);

                                ConcurrentLinkedDeque lst = this.parent.callbacks;
                                // ConcurrentLinkedDeque.remove takes an Object, so the int is
                                // boxed and the first equal Integer is removed; if the same id is
                                // queued twice, only one entry goes.
                                lst.remove(this.id);
                            }

                            if (statsHolder != null) {
                                statsHolder.getExecStats().add(record);
                            }

                            Dispatcher.raiseSuppressed(this.id, error, b);

                            throw callbackFail;
                        }

                        // Normal handling of a client throw: the state parked above is taken back,
                        // supplying the error for the record, and the method later returns Unit.
                        kotlin.Pair pendingState = Dispatcher.takePendingState();
                        Throwable error = (Throwable) pendingState.getFirst();
                        boolean b = (boolean) (Boolean) pendingState.getSecond();

                        Boolean clientResumed = Dispatcher.isClientResumed();
                        // Here error comes from the parked pair, so the exec record carries the
                        // client's failure together with the start time and the isAsync flag.
                        CallbackRecord record = new CallbackRecord(this.id, startTimeMillis, "exec", clientResumed, this.isAsync, error);

                        // exec phase
                        if (this.parent != null) {
                            parent.execPhase.add(record);

                            ConcurrentLinkedDeque lst = this.parent.callbacks;
                            lst.remove(this.id);
                        }

                        if (statsHolder != null) {
                            statsHolder.getExecStats().add(record);
                        }

                        // raiseSuppressed runs last, after the parent and the stats holder have
                        // the record, and the client exception is not rethrown.
                        Dispatcher.raiseSuppressed(this.id, error, b);

                        return unitValue;
                    }

                    // Success path: the same take, record and report steps run, using whatever
                    // pending state Dispatcher returns.
                    kotlin.Pair pendingState = Dispatcher.takePendingState();
                    Throwable error = (Throwable) pendingState.getFirst();
                    boolean b = (boolean) (Boolean) pendingState.getSecond();

                    Boolean clientResumed = Dispatcher.isClientResumed();
                    CallbackRecord record = new CallbackRecord(this.id, startTimeMillis, "exec", clientResumed, this.isAsync, error);

                    // exec phase
                    if (this.parent != null) {
                        parent.execPhase.add(record);

                        ConcurrentLinkedDeque lst = this.parent.callbacks;
                        lst.remove(this.id);
                    }

                    if (statsHolder != null) {
                        statsHolder.getExecStats().add(record);
                    }

                    Dispatcher.raiseSuppressed(this.id, error, b);

                    return unitValue;
                }
            }

            // Kind 1: onResult is called on the context slot with the listener, data and result
            // slots as its arguments.
            default: {
                kotlin.Unit result = kotlin.Unit.INSTANCE;
                boolean disposed;
                // A targets value that is not a LogSink, null included, counts as not disposed, so
                // onResult still runs.
                if (this.targets instanceof LogSink) {
                    disposed = ((LogSink) this.targets).getDisposed();
                } else {
                    disposed = false;
                }

                if (!disposed) {
                    if (this.parent != null) {
                        ConcurrentLinkedDeque callbacks = this.parent.callbacks;
                        if (callbacks != null) {
                            callbacks.add(Integer.valueOf(this.id));
                        }
                    }

                    // Start time for the kind 1 record, taken after the id is pushed so that it
                    // brackets the onResult call.
                    long startMillis = System.currentTimeMillis();

                    try {
                        ((MustRemainInBackground) this.context).onResult((RequestImpl) this.listener, this.data, (FailureImpl) this.result);
                    } catch (Throwable clientFail) {
                        try {
                            // Same parking as kind 0: the throwable paired with false becomes the
                            // pending state consumed below.
                            kotlin.Pair errorRecord = new kotlin.Pair(clientFail, false);
                            Dispatcher.setPendingState(errorRecord);
                        } catch (Throwable callbackFail) {

                            kotlin.Pair pendingState = Dispatcher.takePendingState();
                            Throwable error = (Throwable) pendingState.getFirst();
                            boolean b = (boolean) (Boolean) pendingState.getSecond();

                            Boolean clientResumed = Dispatcher.isClientResumed();
                            CallbackRecord record = new CallbackRecord(this.id, startMillis, "exec", clientResumed, this.isAsync, error);

                            // exec phase
                            if (this.parent != null) {
                                parent.execPhase.add(record);

                                ConcurrentLinkedDeque lst = this.parent.callbacks;
                                lst.remove(this.id);
                            }

                            if (statsHolder != null) {
                                statsHolder.getExecStats().add(record);
                            }

                            Dispatcher.raiseSuppressed(this.id, error, b);

                            // Only the throwable from setPendingState escapes; the original client
                            // throwable was already reported through raiseSuppressed.
                            throw callbackFail;
                        }

                        kotlin.Pair pendingState = Dispatcher.takePendingState();
                        Throwable error = (Throwable) pendingState.getFirst();
                        boolean b = (boolean) (Boolean) pendingState.getSecond();

                        Boolean clientResumed = Dispatcher.isClientResumed();
                        CallbackRecord record = new CallbackRecord(this.id, startMillis, "exec", clientResumed, this.isAsync, error);

                        // exec phase
                        if (this.parent != null) {
                            parent.execPhase.add(record);

                            ConcurrentLinkedDeque lst = this.parent.callbacks;
                            lst.remove(this.id);
                        }

                        if (statsHolder != null) {
                            statsHolder.getExecStats().add(record);
                        }

                        Dispatcher.raiseSuppressed(this.id, error, b);

                        // Returning Unit here means a failing onResult never propagates out of
                        // invoke.
                        return result;
                    }

                    kotlin.Pair pendingState = Dispatcher.takePendingState();
                    Throwable error = (Throwable) pendingState.getFirst();
                    boolean b = (boolean) (Boolean) pendingState.getSecond();

                    Boolean clientResumed = Dispatcher.isClientResumed();
                    CallbackRecord record = new CallbackRecord(this.id, startMillis, "exec", clientResumed, this.isAsync, error);

                    // exec phase
                    if (this.parent != null) {
                        parent.execPhase.add(record);

                        ConcurrentLinkedDeque lst = this.parent.callbacks;
                        lst.remove(this.id);
                    }

                    if (statsHolder != null) {
                        statsHolder.getExecStats().add(record);
                    }

                    // Reached only after onResult returned normally; control then falls through to
                    // the shared return.
                    Dispatcher.raiseSuppressed(this.id, error, b);
                } else {
                    TaggedLogger activeLogger = Dispatcher.getActiveLogger();
                    if (activeLogger != null) {
                        ExtendedLogger extendedLogger = activeLogger.logger;
                        if (extendedLogger.isEnabled(5)) {
                            // Strings.concatAll builds the exception text from label and targets,
                            // and the log format repeats both as arguments.
                            String message = Strings.concatAll("!dispatch: ", this.label, " ~ ", this.targets);
                            LogMessage logMessage = extendedLogger.errorWith(new IllegalStateException(message), "Cannot dispatch, disposed: %s ~ %s", new Object[]{this.label, this.targets});
                            if (logMessage != null) {
                                activeLogger.withSpan(extendedLogger.getTagName(), 5, logMessage);
                            } else {
                                if (logMessage != null) {
                                    activeLogger.logAt(5, logMessage, extendedLogger.getTagName());
                                }
                            }
                        }
                    }
                }

                // Both the disposed branch and the completed call end here with Unit.
                return result;
            }
        }
    }
}
