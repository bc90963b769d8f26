package app.dispatch2;

import android.os.Handler;

import app.async.Tasks;
import app.logging.TaggedLogger;
import logging2.LogMessage;
import app.util.Pair;
import client.internal.IdentifiedValue;
import client.internal.Named;
import io.renbeza.client.Action;
import io.renbeza.client.Entity;
import io.renbeza.client.FailureException;
import io.renbeza.client.FailureHandler;
import io.renbeza.client.Manager;
import io.renbeza.client.Request;
import io.renbeza.client.Requests;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * Base for request managers. handleFailure is final, so the failure routing below is shared by all
 * subclasses.
 */
public abstract class RequestDispatcher implements Manager, Requests, Named, LogSink {

    public final RenbezaClientImpl client;
    public final IdentifiedValue dispatcher;

    /**
     * Logs and routes one failure for a request. A RequestImpl gets an executor task, an app
     * switch when resumeActivity is set, and its callback dispatched inline or on a named thread.
     * Any other request, including null, is logged and its FailureException rethrown. Unless
     * quiet, dispatchFinal runs once, at the end or just before a rethrow.
     */
    public final void handleFailure(Request request, Object data, Object exception, boolean resumeActivity, Integer degrade, boolean suppressException, boolean quiet) {
        try {
            // One boxed value is added to the callbacks deque before a callback and removed after
            // it. ConcurrentLinkedDeque.remove uses equals and drops only the first match, so two
            // overlapping callbacks each take out one entry.
            Integer callback = 110;

            RequestImpl tempRequest = null;
            if (request instanceof RequestImpl) {
                tempRequest = (RequestImpl) request;
            }

            // Taken before the failure is built and the executor task submitted. It is passed to
            // scheduleRetry and CapabilitiesTask as the start of this handling.
            long blockStart = System.currentTimeMillis();

            FailureImpl failure = createFailure(exception, tempRequest, data, degrade);

            if (tempRequest != null) {
                IdentifiedValue dispatcherLock = dispatcher;

                // Falls back to locking the IdentifiedValue itself when it holds no value, so
                // submissions through the same dispatcher are still serialized.
                Object lock = dispatcherLock.getValue();
                if (lock == null) {
                    lock = dispatcherLock;
                }

                synchronized (lock) {
                    Tasks.submit(dispatcherLock, null, new RequestExecutor(tempRequest, this, suppressException, failure), 5);
                }
            }

            boolean remainInBackground;
            // An app switch overrides the client's stay-in-background flag, so the ripple text is
            // left out of the log messages.
            if (resumeActivity) {
                appSwitch(tempRequest, "app-switch - dispatch failure");
                remainInBackground = false;
            } else {
                remainInBackground = client.getClientManager().getMustRemainInBackground();
            }

            // Filled into the "Failure%s" patterns; with the flag set, the log reads "Failure,
            // must remain in background still: ...".
            String rippleText = remainInBackground ? ", must remain in background still" : "";

            // quiet failures are logged as warnings and skip the final dispatch
            boolean notifyFinal = !quiet;
            int level = quiet ? 5 : 6;

            try {
                try {
                    FailureException failureException = failure.asFailureException(tempRequest);
                    if (tempRequest != null) {
                        TaggedLogger logSink = getLogSink();
                        Throwable cause = failureException.getCause();
                        // The cause is logged when there is one, otherwise the FailureException
                        // itself.
                        logSink.logErrorMessage(level, cause == null ? failureException : cause, "Failure%s: %s -> %s: %s", rippleText, failure, tempRequest, this);

                        Action action = tempRequest.getAction();

                        ActionSession actionSession = null;
                        if (action instanceof ActionSession) {
                            actionSession = (ActionSession) action;
                        }

                        // Sessions always count as retrying; other actions follow the request
                        // config. The flag is read only in the non-session branch below.
                        boolean retry;
                        if (actionSession == null) {
                            retry = tempRequest.getConfig().isRetry();
                        } else {
                            retry = true;
                        }

                        // For a session action, the action's onFailure is not called here. Inline,
                        // getCapabilities is read and a retry is scheduled only while the session
                        // is active; on a named thread, CapabilitiesTask gets the same failure and
                        // blockStart.
                        if (actionSession != null) {
                            try {
                                String threadName = Naming.currentThread();
                                Handler handler = Dispatcher.getCurrentHandler();
                                boolean currentLooper = Dispatcher.isCurrentLooper(handler);
                                boolean offLooper = !currentLooper;
                                AsyncHandler asyncHandler = null;
                                if (handler instanceof AsyncHandler) {
                                    asyncHandler = (AsyncHandler) handler;
                                }

                                // Inline only when the current handler is an AsyncHandler with
                                // thread naming off; a null handler or any other Handler type
                                // takes the named-thread path. A disposed request is logged at
                                // level 5 and its callback is skipped, so nothing is added to the
                                // callbacks queue or the exec history.
                                if (asyncHandler != null && !asyncHandler.getThreadNaming()) {
                                    // run inline, the handler does not name its threads
                                    if (tempRequest.getDisposed()) {
                                        TaggedLogger logger = Dispatcher.getLogger();
                                        if (logger != null && logger.isEnabled(5)) {
                                            String failureMessage = "!dispatch: " + threadName + " ~ " + tempRequest;
                                            LogMessage logMessage = logger.errorWith(new IllegalStateException(failureMessage), "Cannot dispatch, disposed: %s ~ %s", threadName, tempRequest);
                                            if (logMessage != null) {
                                                logger.withSpan(logger.getTagName(), 5, logMessage);
                                            } else if (logMessage != null) {
                                                logger.logAt(5, logMessage, logger.getTagName());
                                            }
                                        }
                                    } else {
                                        ConcurrentLinkedDeque callbacks = tempRequest.getCallbacks();
                                        if (callbacks != null) {
                                            callbacks.add(callback);
                                        }

                                        // Taken before the callback runs, so the record carries
                                        // its start time rather than its end.
                                        long execTime = System.currentTimeMillis();

                                        try {
                                            tempRequest.getCapabilities();
                                            if (actionSession.isActive()) {
                                                scheduleRetry(failure, true, blockStart);
                                            }
                                        } catch (Throwable t) {
                                            // The callback's throwable is parked with rethrow
                                            // false instead of escaping. The finally block below
                                            // therefore records history and dequeues the callback
                                            // whether or not the callback threw.
                                            Dispatcher.setPendingException(new Pair(t, Boolean.FALSE));
                                        } finally {
                                            Pair pending = Dispatcher.takePendingException();
                                            Throwable excp = (Throwable) pending.getFirst();
                                            boolean rethrow = (Boolean) pending.getSecond();
                                            Boolean callbackActive = Dispatcher.isSuppressedException();

                                            CallbackRecord callbackRecord = new CallbackRecord(110, execTime, "exec", callbackActive, offLooper, excp);
                                            // history
                                            tempRequest.getExecPhase().record(callbackRecord);
                                            // remove from queue
                                            tempRequest.getCallbacks().remove(callback);
                                            // Bookkeeping comes before raiseSuppressed, so the
                                            // record and the queue removal are done even if
                                            // raiseSuppressed throws.
                                            if (asyncHandler != null) {
                                                asyncHandler.getExecStats().record(callbackRecord);
                                            }
                                            Dispatcher.raiseSuppressed(110, excp, rethrow);
                                        }
                                    }
                                } else {
                                    // run on a named thread
                                    String taskName = "110-" + tempRequest.getShortId();
                                    // The task name is "110-" plus the short id, so a short id of
                                    // "a1b2" gives "110-a1b2".
                                    String threadPrefix;
                                    if (asyncHandler == null || (threadPrefix = asyncHandler.getName()) == null) {
                                        threadPrefix = "renbeza-thread";
                                    }
                                    // A "!" suffix marks a call made off the current looper, for
                                    // example "renbeza-thread!".
                                    String threadLabel = threadPrefix.concat(!currentLooper ? "!" : "");

                                    CapabilitiesTask task = new CapabilitiesTask(tempRequest, tempRequest, offLooper, asyncHandler, threadName, actionSession, this, tempRequest, failure, blockStart);
                                    Tasks.runNamed(taskName, threadLabel, task);
                                }
                            } catch (Throwable callbackError) {
                                // Anything thrown while dispatching the session callback is logged
                                // at level 6 and swallowed, so the final dispatch below still
                                // runs.
                                TaggedLogger logger = Dispatcher.getLogger();
                                if (logger != null) {
                                    logger.logThrowable(6, callbackError, "Suppressed %s callback exception: %s -> %s", new Object[]{Entity.POS, Naming.callbackName(callback), tempRequest});
                                }
                            }
                        } else {
                            // The retry flag, true or false, is passed to scheduleRetry before
                            // onFailure is dispatched.
                            scheduleRetry(failure, retry, blockStart);

                            if (!retry) {
                                // Unlike the retry path below, this dispatch has no local catch,
                                // so an exception here reaches the outer Throwable handler.
                                String threadName = Naming.currentThread();
                                Handler handler = Dispatcher.getCurrentHandler();
                                boolean currentLooper = Dispatcher.isCurrentLooper(handler);
                                boolean offLooper = !currentLooper;
                                AsyncHandler asyncHandler = null;
                                if (handler instanceof AsyncHandler) {
                                    asyncHandler = (AsyncHandler) handler;
                                }

                                if (asyncHandler != null && !asyncHandler.getThreadNaming()) {
                                    // run inline, the handler does not name its threads
                                    if (tempRequest.getDisposed()) {
                                        TaggedLogger logger = Dispatcher.getLogger();
                                        if (logger != null && logger.isEnabled(5)) {
                                            String failureMessage = "!dispatch: " + threadName + " ~ " + tempRequest;
                                            LogMessage logMessage = logger.errorWith(new IllegalStateException(failureMessage), "Cannot dispatch, disposed: %s ~ %s", threadName, tempRequest);
                                            if (logMessage != null) {
                                                logger.withSpan(logger.getTagName(), 5, logMessage);
                                            } else if (logMessage != null) {
                                                logger.logAt(5, logMessage, logger.getTagName());
                                            }
                                        }
                                    } else {
                                        ConcurrentLinkedDeque callbacks = tempRequest.getCallbacks();
                                        if (callbacks != null) {
                                            callbacks.add(callback);
                                        }

                                        long execTime = System.currentTimeMillis();

                                        try {
                                            tempRequest.getAction().onFailure(this, tempRequest, failure);
                                        } catch (Throwable t) {
                                            Dispatcher.setPendingException(new Pair(t, Boolean.FALSE));
                                        } finally {
                                            Pair pending = Dispatcher.takePendingException();
                                            Throwable excp = (Throwable) pending.getFirst();
                                            boolean rethrow = (Boolean) pending.getSecond();
                                            Boolean callbackActive = Dispatcher.isSuppressedException();

                                            CallbackRecord callbackRecord = new CallbackRecord(110, execTime, "exec", callbackActive, offLooper, excp);
                                            // history
                                            tempRequest.getExecPhase().record(callbackRecord);
                                            // remove from queue
                                            tempRequest.getCallbacks().remove(callback);
                                            if (asyncHandler != null) {
                                                asyncHandler.getExecStats().record(callbackRecord);
                                            }
                                            Dispatcher.raiseSuppressed(110, excp, rethrow);
                                        }
                                    }
                                } else {
                                    // run on a named thread
                                    String taskName = "110-" + tempRequest.getShortId();
                                    String threadPrefix;
                                    if (asyncHandler == null || (threadPrefix = asyncHandler.getName()) == null) {
                                        threadPrefix = "renbeza-thread";
                                    }
                                    String threadLabel = threadPrefix.concat(!currentLooper ? "!" : "");

                                    // Same inline or named split as the session branch; the last
                                    // RequestDispatchTask argument is 1 here and 0 on the retry
                                    // path.
                                    RequestDispatchTask task = new RequestDispatchTask(tempRequest, tempRequest, offLooper, asyncHandler, threadName, this, tempRequest, failure, 1);
                                    Tasks.runNamed(taskName, threadLabel, task);
                                }
                            } else {
                                // Errors while dispatching onFailure on the retry path are logged
                                // and swallowed, as in the session branch.
                                try {
                                    String threadName = Naming.currentThread();
                                    Handler handler = Dispatcher.getCurrentHandler();
                                    boolean currentLooper = Dispatcher.isCurrentLooper(handler);
                                    boolean offLooper = !currentLooper;
                                    AsyncHandler asyncHandler = null;
                                    if (handler instanceof AsyncHandler) {
                                        asyncHandler = (AsyncHandler) handler;
                                    }

                                    if (asyncHandler != null && !asyncHandler.getThreadNaming()) {
                                        // run inline, the handler does not name its threads
                                        if (tempRequest.getDisposed()) {
                                            TaggedLogger logger = Dispatcher.getLogger();
                                            if (logger != null && logger.isEnabled(5)) {
                                                String failureMessage = "!dispatch: " + threadName + " ~ " + tempRequest;
                                                LogMessage logMessage = logger.errorWith(new IllegalStateException(failureMessage), "Cannot dispatch, disposed: %s ~ %s", threadName, tempRequest);
                                                if (logMessage != null) {
                                                    logger.withSpan(logger.getTagName(), 5, logMessage);
                                                } else if (logMessage != null) {
                                                    logger.logAt(5, logMessage, logger.getTagName());
                                                }
                                            }
                                        } else {
                                            ConcurrentLinkedDeque callbacks = tempRequest.getCallbacks();
                                            if (callbacks != null) {
                                                callbacks.add(callback);
                                            }

                                            long execTime = System.currentTimeMillis();

                                            try {
                                                tempRequest.getAction().onFailure(this, tempRequest, failure);
                                            } catch (Throwable t) {
                                                Dispatcher.setPendingException(new Pair(t, Boolean.FALSE));
                                            } finally {
                                                Pair pending = Dispatcher.takePendingException();
                                                Throwable excp = (Throwable) pending.getFirst();
                                                boolean rethrow = (Boolean) pending.getSecond();
                                                Boolean callbackActive = Dispatcher.isSuppressedException();

                                                CallbackRecord callbackRecord = new CallbackRecord(110, execTime, "exec", callbackActive, offLooper, excp);
                                                // history
                                                tempRequest.getExecPhase().record(callbackRecord);
                                                // remove from queue
                                                tempRequest.getCallbacks().remove(callback);
                                                if (asyncHandler != null) {
                                                    asyncHandler.getExecStats().record(callbackRecord);
                                                }
                                                Dispatcher.raiseSuppressed(110, excp, rethrow);
                                            }
                                        }
                                    } else {
                                        // run on a named thread
                                        String taskName = "110-" + tempRequest.getShortId();
                                        String threadPrefix;
                                        if (asyncHandler == null || (threadPrefix = asyncHandler.getName()) == null) {
                                            threadPrefix = "renbeza-thread";
                                        }
                                        String threadLabel = threadPrefix.concat(!currentLooper ? "!" : "");

                                        RequestDispatchTask task = new RequestDispatchTask(tempRequest, tempRequest, offLooper, asyncHandler, threadName, this, tempRequest, failure, 0);
                                        Tasks.runNamed(taskName, threadLabel, task);
                                    }
                                } catch (Throwable callbackError) {
                                    TaggedLogger logger = Dispatcher.getLogger();
                                    if (logger != null) {
                                        logger.logThrowable(6, callbackError, "Suppressed %s callback exception: %s -> %s", new Object[]{Entity.POS, Naming.callbackName(callback), tempRequest});
                                    }
                                }
                            }
                        }
                    } else {
                        // Reached only when request is null or not a RequestImpl. No executor task
                        // is submitted and no callback runs. The throw lands in the catch below,
                        // which rethrows because tempRequest is null. The outer catch then runs
                        // dispatchFinal with a null request code before the exception leaves the
                        // method.
                        TaggedLogger logSink = getLogSink();
                        Throwable cause = failureException.getCause();

                        if (request == null) {
                            logSink.logErrorMessage(level, cause == null ? failureException : cause, "Failure%s: %s -> no request: %s", rippleText, failure, this);
                        } else {
                            logSink.logErrorMessage(level, cause == null ? failureException : cause, "Failure%s: %s -> invalid request: %s -> %s", rippleText, request, failure, this);
                        }

                        throw failureException;
                    }
                } catch (FailureException failureException) {
                    // hand the failure to the client's failure handler, if any
                    FailureHandler failureHandler = client.getClientOptions().getFailureHandler();
                    // Both a client failure handler and a RequestImpl are needed; otherwise the
                    // FailureException goes on to the outer catch unchanged.
                    if (failureHandler == null || tempRequest == null) {
                        throw failureException;
                    }

                    // The client failure handler is dispatched under the same inline or named
                    // rules as the action callbacks. Its own errors are parked and raised through
                    // raiseSuppressed.
                    String threadName = Naming.currentThread();
                    Handler handler = Dispatcher.getCurrentHandler();
                    boolean currentLooper = Dispatcher.isCurrentLooper(handler);
                    boolean offLooper = !currentLooper;
                    AsyncHandler asyncHandler = null;
                    if (handler instanceof AsyncHandler) {
                        asyncHandler = (AsyncHandler) handler;
                    }

                    if (asyncHandler != null && !asyncHandler.getThreadNaming()) {
                        // run inline, the handler does not name its threads
                        if (tempRequest.getDisposed()) {
                            TaggedLogger logger = Dispatcher.getLogger();
                            if (logger != null && logger.isEnabled(5)) {
                                String failureMessage = "!dispatch: " + threadName + " ~ " + tempRequest;
                                LogMessage logMessage = logger.errorWith(new IllegalStateException(failureMessage), "Cannot dispatch, disposed: %s ~ %s", threadName, tempRequest);
                                if (logMessage != null) {
                                    logger.withSpan(logger.getTagName(), 5, logMessage);
                                } else if (logMessage != null) {
                                    logger.logAt(5, logMessage, logger.getTagName());
                                }
                            }
                        } else {
                            ConcurrentLinkedDeque callbacks = tempRequest.getCallbacks();
                            if (callbacks != null) {
                                callbacks.add(callback);
                            }

                            long execTime = System.currentTimeMillis();

                            try {
                                failureHandler.onFailure(this, tempRequest, failure);
                            } catch (Throwable t) {
                                Dispatcher.setPendingException(new Pair(t, Boolean.FALSE));
                            } finally {
                                Pair pending = Dispatcher.takePendingException();
                                Throwable excp = (Throwable) pending.getFirst();
                                boolean rethrow = (Boolean) pending.getSecond();
                                Boolean callbackActive = Dispatcher.isSuppressedException();

                                CallbackRecord callbackRecord = new CallbackRecord(110, execTime, "exec", callbackActive, offLooper, excp);
                                // history
                                tempRequest.getExecPhase().record(callbackRecord);
                                // remove from queue
                                tempRequest.getCallbacks().remove(callback);
                                if (asyncHandler != null) {
                                    asyncHandler.getExecStats().record(callbackRecord);
                                }
                                Dispatcher.raiseSuppressed(110, excp, rethrow);
                            }
                        }
                    } else {
                        // run on a named thread
                        String taskName = "110-" + tempRequest.getShortId();
                        String threadPrefix;
                        if (asyncHandler != null) {
                            threadPrefix = asyncHandler.getName();
                            if (threadPrefix == null) {
                                threadPrefix = "renbeza-thread";
                            }
                        } else {
                            threadPrefix = "renbeza-thread";
                        }
                        String threadLabel = threadPrefix.concat(!currentLooper ? "!" : "");

                        FailureTask task = new FailureTask(tempRequest, tempRequest, offLooper, asyncHandler, threadName, failureHandler, this, tempRequest, failure);
                        Tasks.runNamed(taskName, threadLabel, task);
                    }
                }
            } catch (FailureException failureException) {
                // The final dispatch comes before the rethrow, so it still happens when the
                // failure propagates.
                if (notifyFinal) {
                    dispatchFinal(tempRequest != null ? tempRequest.getRequestCode() : null, tempRequest, failure);
                }
                throw failureException;
            } catch (Throwable dispatchError) {
                try {
                    TaggedLogger logSink = getLogSink();
                    String df = suppressException ? "suppressed" : "raised";
                    logSink.logErrorMessage(6, dispatchError, "Dispatch failure %s throwable%s: %s -> %s", df, rippleText, failure, tempRequest, this);
                } catch (Throwable logError) {
                    if (notifyFinal) {
                        dispatchFinal(tempRequest != null ? tempRequest.getRequestCode() : null, tempRequest, failure);
                    }
                    throw logError;
                }

                // With suppressException the error becomes a new failure and is dispatched again
                // with the same callback, resumeActivity and quiet. notifyFinal is cleared so
                // dispatchFinal does not also run for the original failure. Without
                // suppressException, control falls through to the final dispatch below.
                if (suppressException) {
                    notifyFinal = false;
                    dispatchRequest(this, tempRequest, null, createExceptionFailure(this, tempRequest, "failure", dispatchError, callback, null, null, 48), resumeActivity, callback, quiet, 2);
                }
            }

            if (notifyFinal) {
                dispatchFinal(tempRequest != null ? tempRequest.getRequestCode() : null, tempRequest, failure);
            }
        } catch (Throwable thrown) {
            // Every throwable leaving the method passes through rethrow.
            throw rethrow(thrown);
        }
    }
}
