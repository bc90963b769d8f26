package app.dispatch2;

import android.os.Handler;

import client.internal.Named;
import client.internal.ServerTime;
import functions.Task;
import io.renbeza.client.Action;
import io.renbeza.client.CallerCallback;
import io.renbeza.client.FailureException;
import io.renbeza.client.Manager;
import io.renbeza.client.RequestHandler;
import io.renbeza.client.RequestHandlerOnRequest;
import io.renbeza.client.RequestState;
import io.renbeza.client.Requests;
import java.util.concurrent.ConcurrentLinkedDeque;
import app.logging.TaggedLogger;
import logging.ExtendedLogger;
import logging2.LogMessage;
import names.ConfigFactory;
import app.dispatch.RequestTask2;
import threads.Formatter2;
import tuples.Pair2;
import util.Objects2;

/**
 * Dispatches a request's onRequest handler and caller callback, completes requests and tracks
 * their subscription state. Every callback run in place is recorded in execPhase and in the
 * handler's exec stats.
 */
public abstract class RequestDispatcher implements Manager, Requests, Named, LogSink {
    public final RequestView store;
    public final RenbezaClient client;
    public final TaggedLogger log;

    /**
     * Records the arrival outcome, then runs the onRequest handler (code 300) and the caller
     * callback (code 10), each either in place or on a named thread. An escaping exception
     * terminates the request with the code of the failing phase.
     */
    public final void dispatchRequest(RequestImpl activeRequest, Object arrivalInfo, CallerCallback callback) {
        ThreadLocal current = Dispatcher.currentRequest;
        int code = 300;
        Integer requestCode = 300;
        Outcome outcome;
        // Without arrivalInfo no outcome is created or recorded, and the caller callback receives
        // null.
        if (arrivalInfo == null) {
            outcome = null;
        } else {
            outcome = createResult(this, arrivalInfo, null, null, 14);
            RequestConfig config;
            boolean immediate;
            // A null request or config counts as not immediate.
            if (activeRequest != null && (config = activeRequest.config) != null && config.settings.immediate) {
                immediate = true;
            } else {
                immediate = false;
            }
            // The outcome is recorded before any callback runs, stamped with the wall-clock time.
            recordOutcome(outcome, immediate, System.currentTimeMillis());
        }
        TaggedLogger log = this.log;
        Throwable failure;
        failed: {
            TaggedLogger dispatchLog;
            handled: {
                if (activeRequest != null) {
                    try {
                        ConcurrentLinkedDeque callbacks = activeRequest.callbacks;
                        if (log != null) {
                            code = 300;
                            ExtendedLogger logger = log.logger;
                            if (logger.isEnabled(4)) {
                                LogMessage message = logger.format("Request obtained: %s -> %s", activeRequest, this);
                                if (message != null) {
                                    log.write(logger.getTag(), 4, message);
                                } else if (message != null) {
                                    log.writeDeferred(4, message, logger.getTag());
                                }
                            }
                        }
                        code = 300;
                        RequestHandlerOnRequest requestCallback = (RequestHandlerOnRequest) client.findCallback(activeRequest,
                                RequestHandlerOnRequest.class);
                        if (requestCallback != null) {
                            String callbackName = RenbezaLog.factory.nameOf(requestCode, true);
                            Handler handler = Dispatcher.getCurrentHandler();
                            boolean onThread = Dispatcher.isOnLooper(handler);
                            boolean backgroundThread = !onThread;
                            AsyncHandler asyncHandler;
                            if (handler instanceof AsyncHandler) {
                                asyncHandler = (AsyncHandler) handler;
                            } else {
                                asyncHandler = null;
                            }
                            // Hand the call over to a named thread unless the handler runs it in place
                            if (asyncHandler == null || asyncHandler.getThreadNaming()) {
                                String threadName = "300-" + activeRequest.info;
                                String name;
                                if (asyncHandler == null || (name = asyncHandler.getName()) == null) {
                                    name = "renbeza-thread";
                                }
                                // A "!" suffix marks a call made off the handler's looper, e.g. a
                                // handler named "io" gives "io!".
                                String suffixedName = name.concat(!onThread ? "!" : "");
                                dispatchLog = log;
                                Formatter2.runNamed(threadName, suffixedName, new RequestExecTask(activeRequest, activeRequest,
                                        backgroundThread, asyncHandler, callbackName, requestCallback, activeRequest, 1));
                                // This skips the in-place path. dispatchLog was set just above, so
                                // the caller callback phase still has a logger.
                                break handled;
                            }
                            // A disposed request is not called. Only a level-5 message with an
                            // IllegalStateException as cause is written, and the caller callback
                            // phase still follows.
                            if (activeRequest.getDisposed()) {
                                TaggedLogger activeLog = Dispatcher.getActiveLogger();
                                if (activeLog != null) {
                                    ExtendedLogger logger = activeLog.logger;
                                    if (logger.isEnabled(5)) {
                                        String reason = "!dispatch: " + callbackName + " ~ " + activeRequest;
                                        LogMessage message = logger.formatWithCause(new IllegalStateException(reason),
                                                "Cannot dispatch, disposed: %s ~ %s", callbackName, activeRequest);
                                        if (message != null) {
                                            activeLog.write(logger.getTag(), 5, message);
                                        } else if (message != null) {
                                            activeLog.writeDeferred(5, message, logger.getTag());
                                        }
                                    }
                                }
                            } else {
                                // The code stays in callbacks while onRequest runs and is removed
                                // on every exit below.
                                if (callbacks != null) {
                                    callbacks.add(requestCode);
                                }
                                long startTime = System.currentTimeMillis();
                                Throwable original;
                                boolean suppressed;
                                executed: {
                                    try {
                                        requestCallback.onRequest(activeRequest);
                                    } catch (Throwable error) {
                                        try {
                                            ThreadLocal currentState = Dispatcher.currentRequest;
                                            Boolean notSuppressed = Boolean.FALSE;
                                            // The caught error is stored as pending with
                                            // suppressed set to false, so the bookkeeping below
                                            // runs before raiseSuppressed sees it.
                                            Dispatcher.putPendingState(new Pair2(error, notSuppressed));
                                        } catch (Throwable inner) {
                                            code = 300;
                                            ThreadLocal currentState = Dispatcher.currentRequest;
                                            Pair2 state = Dispatcher.takePendingState();
                                            Throwable innerOriginal = (Throwable) state.first;
                                            boolean innerSuppressed = (Boolean) state.second;
                                            Boolean resumed = Dispatcher.isClientResumed();
                                            CallbackRecord record = new CallbackRecord(300, startTime, "exec", resumed,
                                                    backgroundThread, innerOriginal);
                                            activeRequest.execPhase.add(record);
                                            activeRequest.callbacks.remove(requestCode);
                                            // asyncHandler is non-null here, because the in-place
                                            // branch is only reached for an AsyncHandler that does
                                            // not name its threads.
                                            asyncHandler.getExecStats().add(record);
                                            Dispatcher.raiseSuppressed(300, innerOriginal, innerSuppressed);
                                            throw inner;
                                        }
                                        code = 300;
                                        Pair2 state = Dispatcher.takePendingState();
                                        original = (Throwable) state.first;
                                        suppressed = (Boolean) state.second;
                                        Boolean resumed = Dispatcher.isClientResumed();
                                        CallbackRecord record = new CallbackRecord(300, startTime, "exec", resumed,
                                                backgroundThread, original);
                                        activeRequest.execPhase.add(record);
                                        activeRequest.callbacks.remove(requestCode);
                                        asyncHandler.getExecStats().add(record);
                                        break executed;
                                    }
                                    // The pending state is also taken on normal return, so the
                                    // record and the raise follow the same steps as the failure
                                    // branch.
                                    Pair2 state = Dispatcher.takePendingState();
                                    original = (Throwable) state.first;
                                    suppressed = (Boolean) state.second;
                                    Boolean resumed = Dispatcher.isClientResumed();
                                    CallbackRecord record = new CallbackRecord(300, startTime, "exec", resumed,
                                            backgroundThread, original);
                                    activeRequest.execPhase.add(record);
                                    callbacks.remove(requestCode);
                                    asyncHandler.getExecStats().add(record);
                                }
                                // This runs only after the record is stored. Anything it throws
                                // has already been counted, and it reaches the failure path with
                                // code 300.
                                Dispatcher.raiseSuppressed(300, original, suppressed);
                            }
                        }
                    } catch (Throwable error) {
                        failure = error;
                        break failed;
                    }
                }
                try {
                    code = 300;
                    dispatchLog = log;
                } catch (Throwable error) {
                    failure = error;
                    break failed;
                }
            }
            try {
                // The caller callback phase uses code 10. The code is set before any step here can
                // throw, so the failure path reports the phase that failed: 300 for onRequest, 10
                // for the caller callback.
                code = activeRequest != null ? 10 : 110;
                ThreadLocal currentRef = Dispatcher.currentRequest;
                // With no request there is nothing to call back, so the method returns without
                // terminating anything.
                if (activeRequest == null) {
                    return;
                }
                ConfigFactory factory = RenbezaLog.factory;
                Integer callbackCode = code;
                String callbackName = RenbezaLog.factory.nameOf(callbackCode, true);
                Handler handler = Dispatcher.getCurrentHandler();
                boolean onThread = Dispatcher.isOnLooper(handler);
                boolean backgroundThread = !onThread;
                AsyncHandler asyncHandler;
                if (handler instanceof AsyncHandler) {
                    asyncHandler = (AsyncHandler) handler;
                } else {
                    asyncHandler = null;
                }
                // Run the caller callback in place when the handler does not name its threads
                if (asyncHandler != null && !asyncHandler.getThreadNaming()) {
                    // A disposed request only gets a log entry, and the caller callback is
                    // skipped.
                    if (activeRequest.getDisposed()) {
                        TaggedLogger activeLog = Dispatcher.getActiveLogger();
                        if (activeLog == null || !activeLog.logger.isEnabled(5)) {
                            return;
                        }
                        String reason = "!dispatch: " + callbackName + " ~ " + activeRequest;
                        IllegalStateException cause = new IllegalStateException(reason);
                        Object[] args = {callbackName, activeRequest};
                        LogMessage message = activeLog.logger.formatWithCause(cause, "Cannot dispatch, disposed: %s ~ %s", args);
                        if (message != null) {
                            activeLog.write(activeLog.logger.getTag(), 5, message);
                            return;
                        }
                        if (message == null) {
                            return;
                        }
                        activeLog.writeDeferred(5, message, activeLog.logger.getTag());
                        return;
                    }
                    ConcurrentLinkedDeque callbacks = activeRequest.callbacks;
                    if (callbacks != null) {
                        callbacks.add(code);
                    }
                    long startTime = System.currentTimeMillis();
                    Throwable original;
                    boolean suppressed;
                    try {
                        callback.invoke(activeRequest, outcome);
                    } catch (Throwable error) {
                        log = dispatchLog;
                        try {
                            ThreadLocal currentState = Dispatcher.currentRequest;
                            Boolean notSuppressed = Boolean.FALSE;
                            Dispatcher.putPendingState(new Pair2(error, notSuppressed));
                        } catch (Throwable inner) {
                            log = dispatchLog;
                            ThreadLocal currentState = Dispatcher.currentRequest;
                            Pair2 state = Dispatcher.takePendingState();
                            Throwable innerOriginal = (Throwable) state.first;
                            boolean innerSuppressed = (Boolean) state.second;
                            Boolean resumed = Dispatcher.isClientResumed();
                            CallbackRecord record = new CallbackRecord(code, startTime, "exec", resumed, backgroundThread,
                                    innerOriginal);
                            activeRequest.execPhase.add(record);
                            activeRequest.callbacks.remove(Integer.valueOf(code));
                            asyncHandler.getExecStats().add(record);
                            Dispatcher.raiseSuppressed(code, innerOriginal, innerSuppressed);
                            throw inner;
                        }
                        Pair2 state = Dispatcher.takePendingState();
                        original = (Throwable) state.first;
                        suppressed = (Boolean) state.second;
                        Boolean resumed = Dispatcher.isClientResumed();
                        CallbackRecord record = new CallbackRecord(code, startTime, "exec", resumed, backgroundThread, original);
                        activeRequest.execPhase.add(record);
                        activeRequest.callbacks.remove(Integer.valueOf(code));
                        asyncHandler.getExecStats().add(record);
                        Dispatcher.raiseSuppressed(code, original, suppressed);
                        return;
                    }
                    Pair2 state = Dispatcher.takePendingState();
                    original = (Throwable) state.first;
                    suppressed = (Boolean) state.second;
                    Boolean resumed = Dispatcher.isClientResumed();
                    CallbackRecord record = new CallbackRecord(code, startTime, "exec", resumed, backgroundThread, original);
                    activeRequest.execPhase.add(record);
                    activeRequest.callbacks.remove(Integer.valueOf(code));
                    asyncHandler.getExecStats().add(record);
                    Dispatcher.raiseSuppressed(code, original, suppressed);
                    return;
                }
                // For example, code 10 and info "abc" give the thread name "10-abc".
                String threadName = code + "-" + activeRequest.info;
                String name;
                if (asyncHandler == null || (name = asyncHandler.getName()) == null) {
                    name = "renbeza-thread";
                }
                Formatter2.runNamed(threadName, name.concat(!onThread ? "!" : ""), new CallbackExecTask(activeRequest,
                        activeRequest, code, backgroundThread, asyncHandler, callbackName, callback, activeRequest, outcome, 0));
                return;
            } catch (Throwable error) {
                failure = error;
            }
        }
        log.logException(6, failure, "Dispatch request raised exception: %s -> %s", activeRequest, this);
        Object exOrNull;
        if (failure instanceof FailureException) {
            exOrNull = (FailureException) failure;
        } else {
            exOrNull = null;
        }
        // A FailureException is passed to terminate unchanged. Any other throwable is wrapped by
        // createExceptionFailure together with the phase code, e.g. 300 when onRequest failed in
        // place.
        terminate(this, activeRequest, null, exOrNull == null
                        ? createExceptionFailure(this, activeRequest, "request", failure, Integer.valueOf(code), null, null, 48)
                        : exOrNull, false,
                code, false, 98);
    }

    public final void completeRequest(RequestImpl activeRequest, Object requestResult, Object failureInfo, Object extraInfo, boolean forceRefresh) {
        // Disposed requests get no completion at all.
        if (activeRequest.getDisposed()) return;
        Task resultTask;

        // Only SUCCEEDED goes to RequestDispatchTask on dispatch code 100. Every other state goes
        // to ResultCompletion, with the failure and extra info, on code 110.
        if (activeRequest.state == RequestState.SUCCEEDED) {
            resultTask = new RequestDispatchTask(this, activeRequest, requestResult, forceRefresh, 2);

            int on = 100;
            this.dispatch(activeRequest, on, resultTask);
        } else {
            resultTask = new ResultCompletion(requestResult, this, activeRequest, failureInfo, extraInfo, forceRefresh);

            int on = 110;
            this.dispatch(activeRequest, on, resultTask);
        }
    }

    /**
     * Records a SUBSCRIBED or ACTIVE update, logs progress, nudges a background-blocked request
     * that has only one of the two states, and optionally forwards the tag to a RequestHandler.
     */
    public final void updateSubscriptionState(RequestImpl activeRequest, String newTag, int dispatchMode) {
        TaggedLogger requestLog = activeRequest.log;
        ServerTime lastStateTime = activeRequest.lastUpdate;
        // On servers at or above SUBSCRIPTION_STATES, both SUBSCRIBED and ACTIVE are needed before
        // the request counts as complete. Older servers need only ACTIVE.
        boolean capabilitySupported = activeRequest.getCapabilities().info.version.compareTo(Versions.SUBSCRIPTION_STATES) >= 0;
        boolean compareResult = newTag.equals("SUBSCRIBED");
        RequestHandler noHandler = null;
        String conditionLabel;
        if (compareResult) {
            // SUBSCRIBED stamps pendingState and ACTIVE stamps completedState with the last update
            // time. Any other tag is only stored and yields no label.
            activeRequest.pendingState = lastStateTime;
            if (activeRequest.completedState == null) conditionLabel = "subscribed but not active";
            else conditionLabel = "subscribed and already active";
        } else if (newTag.equals("ACTIVE")) {
            activeRequest.completedState = lastStateTime;
            conditionLabel = "active";

            if (capabilitySupported) {
                String suffix = activeRequest.pendingState == null ? " but not subscribed" : " and already subscribed";
                conditionLabel = "active".concat(suffix);
            }
        } else {
            activeRequest.tag = newTag;
            conditionLabel = null;
        }

        // These are read after the update above, so they include the state just recorded.
        boolean completed = activeRequest.completedState != null;
        boolean subscribed = activeRequest.pendingState != null;

        boolean compareResult2 = completed;
        if (capabilitySupported) compareResult2 = completed && subscribed;

        // For example, on a supporting server an ACTIVE update before SUBSCRIBED gives level 3.
        int levelValue = compareResult2 ? 4 : 3;

        if (conditionLabel == null) {
            requestLog.logger.getLevel();
            // Tags other than SUBSCRIBED and ACTIVE log at Integer.MIN_VALUE instead.
            levelValue = Integer.MIN_VALUE;
        } else {
            // This applies when exactly one of the two states is set while background-blocked,
            // whatever the server version. It posts -11 when only ACTIVE is set and -12 when only
            // SUBSCRIBED is set, with 2000 ms. If the signal is accepted, the message goes out at
            // level 5.
            if (activeRequest.isBackgroundBlocked(false) && completed != subscribed) {
                int signal = completed ? -11 : -12;
                boolean accepted = activeRequest.getManager().postSignal(activeRequest, signal, 2000L);

                if (accepted) levelValue = 5;
            }
        }

        if (requestLog != null) {
            ExtendedLogger requestExtendedLogger = requestLog.logger;
            if (requestExtendedLogger.isEnabled(levelValue)) {
                // Start 1000 and update time 1450 give "~450ms". The value is "?" when there is no
                // update time.
                Object elapsedMs = lastStateTime != null ? Long.valueOf(lastStateTime.time - activeRequest.startTime) : "?";
                LogMessage messageText = requestExtendedLogger.format("Request %s in Renbeza after ~%sms: %s -> %s",
                        conditionLabel, elapsedMs, activeRequest, lastStateTime);

                if (messageText != null) requestLog.write(requestExtendedLogger.getTag(), levelValue, messageText);
                else if (messageText != null) requestLog.writeDeferred(levelValue, messageText, requestExtendedLogger.getTag());
            }
        }

        // Only an explicit Boolean.TRUE continues. Null or false stops here, after logging.
        boolean shouldProcess = Objects2.equal(activeRequest.getOptions().getProcessingUpdates(), Boolean.TRUE);
        if (!shouldProcess) return;

        Action requestAction = activeRequest.config.action;
        // The handler is chosen in this order: the action itself when it is a RequestHandler, none
        // for an ActionSession, otherwise the client's configured handler. With no handler,
        // nothing is dispatched.
        RequestHandler inversionHandler = (requestAction instanceof RequestHandler) ? (RequestHandler) requestAction : null;
        RequestHandler processingHandler;

        if (inversionHandler != null) {
            processingHandler = inversionHandler;
        } else {
            if (requestAction instanceof ActionSession) {
                processingHandler = noHandler;
            } else {
                processingHandler = this.client.settings.getRequestHandler();
            }
        }

        if (processingHandler == null) return;

        Task task = new RequestTask2(this, activeRequest, processingHandler, newTag, 6);
        // dispatchMode is passed through unchanged as the dispatch code.
        dispatch(activeRequest, dispatchMode, task);
    }
}
