/*
 * Keeps per-thread dispatch context in ThreadLocals, namely the handler and callback id being run
 * plus a pending error paired with a suppressed flag, and provides the helpers that tasks use
 * around each callback. A failure enters the pending slot through setPendingState, for example
 * from suppressDispatchError, which wraps it and marks it suppressed. The task then calls
 * takePendingState, which empties the slot, and raiseSuppressed rethrows whatever was there.
 * runOnHandler runs a task inline when the caller is already on the target handler's thread, and
 * dispatchOn posts a ThreadDispatchTask or runs it inline when posting fails. Logging goes through
 * getActiveLogger, which can return null.
 */
package app.dispatch2;

import android.os.Handler;
import android.os.Looper;

import io.renbeza.client.CallbackDelegate;
import io.renbeza.client.ClientOptions;
import io.renbeza.client.FailureException;
import io.renbeza.client.domain.Integrator;
import io.renbeza.client.domain.IntegratorEnvironment;
import io.renbeza.client.domain.MauiEnvironment;

import common.FunctionRunnable;
import factory.ClientFactory;
import app.logging.TaggedLogger;
import logging.ExtendedLogger;
import logging2.LogMessage;
import format.Formatter2;

/**
 * Thread-local dispatch context and helpers for running client callbacks on their handlers.
 */
public final class Dispatcher {
    /**
     * Handler whose task is running on this thread; runOnHandler compares it with the target
     * handler to decide whether to run a task inline.
     */
    public static final ThreadLocal currentHandler = new ThreadLocal();
    /**
     * Callback id of the running task; suppressDispatchError uses it as the id of the error it
     * builds.
     */
    public static final ThreadLocal currentId = new ThreadLocal();
    /**
     * Returned by takePendingState when nothing is pending, so callers never receive null; the
     * pair (null, FALSE) means no error.
     */
    public static final kotlin.Pair emptyState = new kotlin.Pair(null, Boolean.FALSE);
    /**
     * Holds a Pair of error and suppressed flag, and has an entry only while an error is pending,
     * because setPendingState removes the entry for a null error.
     */
    public static final ThreadLocal pendingState = new ThreadLocal();

    /**
     * These three only forward to the helpers of the same purpose below.
     */
    public static final TaggedLogger access$currentLogger() {
        return getActiveLogger();
    }

    public static final boolean access$isCurrentLooper(Handler handler) {
        return isOnLooper(handler);
    }

    public static final void access$restoreState(kotlin.Pair state) {
        setPendingState(state);
    }

    /**
     * False when there is no client or no client manager; otherwise the manager's resumed flag.
     */
    public static final boolean isClientResumed() {
        RenbezaClient client = ClientFactory.client;
        if (client != null) {
            ClientManagerImpl clientManager = client.getClientManager();
            if (clientManager != null) {
                return clientManager.getResumed();
            }
            return false;
        }
        return false;
    }

    /**
     * For an AsyncHandler the answer is whether it has pending work, not which thread is calling.
     * For any other handler it compares the handler's Looper with this thread's; a null handler
     * matches only on a thread without a Looper, because both sides are then null.
     */
    public static boolean isOnLooper(Handler handler) {
        AsyncHandler asyncHandler = handler instanceof AsyncHandler ? (AsyncHandler) handler : null;
        if (asyncHandler != null) {
            return asyncHandler.hasPendingWork();
        }
        return kotlin.jvm.internal.Intrinsics.areEqual(handler != null ? handler.getLooper() : null, Looper.myLooper());
    }

    /**
     * Rethrows a pending callback error, logging it first when it had been suppressed.
     */
    public static final void raiseSuppressed(int id, Throwable error, boolean suppressed) {
        // A null error means nothing was pending, and the method returns without logging.
        if (error != null) {
            TaggedLogger activeLogger = getActiveLogger();
            if (activeLogger != null) {
                ExtendedLogger extendedLogger = activeLogger.logger;
                // Only suppressed errors, such as those set by suppressDispatchError, are logged;
                // errors a task caught and stored with FALSE are rethrown silently.
                if (suppressed && extendedLogger.isEnabled(5)) {
                    LogMessage warnWith = extendedLogger.warnWith("Raising suppressed dispatch exception: %s -> %s", Integer.valueOf(id), error);
                    if (warnWith != null) {
                        activeLogger.withSpan(extendedLogger.getTagName(), 5, warnWith);
                    } else if (warnWith != null) {
                        activeLogger.logAt(5, warnWith, extendedLogger.getTagName());
                    }
                }
            }
            // sneakyThrow throws the error unchanged, even a checked exception, so the outer throw
            // is never reached and only marks the path as ending.
            throw sneakyThrow(error);
        }
    }

    /**
     * Returns the client's logger when it has level 3 enabled or when a Maui or Xamarin integrator
     * environment is present. With no client the result is null in both cases.
     */
    public static TaggedLogger getActiveLogger() {
        TaggedLogger logger;
        RenbezaClient client = ClientFactory.client;
        if (client != null) {
            logger = client.getLogger();
        } else {
            logger = null;
        }
        if ((logger != null && logger.logger.isEnabled(3)) || getIntegratorEnvironment() != null) {
            return logger;
        }
        return null;
    }

    public static Handler getCurrentHandler() {
        return (Handler) currentHandler.get();
    }

    public static Integer getCurrentId() {
        return (Integer) currentId.get();
    }

    /**
     * Walks client, options, integrator and environment and returns null at the first missing
     * link; only Maui and Xamarin environments are returned, and any other kind gives null.
     */
    public static IntegratorEnvironment getIntegratorEnvironment() {
        ClientOptions clientOptions;
        Integrator integrator;
        IntegratorEnvironment environment;
        IntegratorEnvironment integratorEnvironment = null;
        RenbezaClient client = ClientFactory.client;
        if (client != null && (clientOptions = client.options) != null && (integrator = clientOptions.getIntegrator()) != null && (environment = integrator.getEnvironment()) != null) {
            kotlin.text.Regex filter = RenbezaUtils.ALPHANUMERIC_FILTER;
            if ((environment instanceof MauiEnvironment) || (environment instanceof IntegratorEnvironment.XamarinEnvironment)) {
                integratorEnvironment = environment;
            }
            return integratorEnvironment;
        }
        return null;
    }

    /**
     * Runs the task right away when already on the handler's thread and returns null;
     * otherwise returns the handler so the caller can post to it.
     */
    public static Handler runOnHandler(Handler handler, Integer id, RequestImpl activeRequest, kotlin.jvm.functions.Function0 task) {
        // Runs inline only when the handler is this thread's current handler and isOnLooper
        // accepts it; an AsyncHandler passes isOnLooper only while it reports pending work.
        if (kotlin.jvm.internal.Intrinsics.areEqual(handler, getCurrentHandler()) && isOnLooper(handler)) {
            if (id != null) {
                AsyncHandler asyncHandler = handler instanceof AsyncHandler ? (AsyncHandler) handler : null;
                int intValue = id;
                // The task goes through Formatter2.runNamed when an id is given and the handler is
                // either not an AsyncHandler or has thread naming on; otherwise it is invoked
                // directly below.
                if (asyncHandler == null || asyncHandler.getThreadNaming()) {
                    // Example: id 7 with a request whose info is "a1" gives "7-a1"; without a
                    // request it is just "7".
                    String threadId = activeRequest == null ? String.valueOf(intValue) : intValue + "-" + activeRequest.info;
                    String name;
                    if (asyncHandler == null || (name = asyncHandler.getName()) == null) {
                        // Fallback name used when there is no AsyncHandler or it has no name.
                        name = "acme-thread";
                    }
                    Formatter2.runNamed(threadId, name.concat(""), new FunctionRunnable(task));
                    return null;
                }
            }
            task.invoke();
            return null;
        }
        // Returned unchanged, possibly null, so the caller can post the task to it.
        return handler;
    }

    /**
     * Stores the state for the current thread; a state without an error clears it.
     */
    public static void setPendingState(kotlin.Pair state) {
        // Any earlier pending state is replaced, not merged, and a null error discards the flag
        // along with it.
        Object error = state.getFirst();
        ThreadLocal local = pendingState;
        if (error == null) {
            local.remove();
            return;
        }
        local.set(state);
    }

    /**
     * Reads and clears in one step for this thread, so a second call right after returns
     * emptyState.
     */
    public static kotlin.Pair takePendingState() {
        ThreadLocal local = pendingState;
        kotlin.Pair state = (kotlin.Pair) local.get();
        if (state != null) {
            local.remove();
        }
        if (state != null) {
            return state;
        }
        return emptyState;
    }

    /**
     * The closed state and the current time are captured at dispatch time and handed to the task.
     */
    public static void dispatchOn(Handler handler, int id, RequestImpl activeRequest, kotlin.jvm.functions.Function0 task) {
        boolean closed;
        AsyncHandler asyncHandler = handler instanceof AsyncHandler ? (AsyncHandler) handler : null;
        if (asyncHandler != null && asyncHandler.isClosed()) {
            closed = true;
        } else {
            closed = false;
        }
        ThreadDispatchTask dispatchTask = new ThreadDispatchTask(handler, asyncHandler, id, activeRequest, System.currentTimeMillis(), closed, task);
        // Posted with no delay; a null handler or a null result from postTask means the task was
        // not queued.
        if (handler != null && Formatter2.postTask(handler, 0L, dispatchTask, 5) != null) {
            return;
        }
        // Not posted: run inline.
        try {
            // Exceptions from the inline run are discarded, while Errors still reach the caller.
            dispatchTask.invoke();
        } catch (Exception unused) {
        }
    }

    @Override
    public final String toString() {
        // Reads without removing, so printing the dispatcher never clears a pending error.
        kotlin.Pair state = (kotlin.Pair) pendingState.get();
        Throwable error = null;
        if (state != null) {
            error = (Throwable) state.getFirst();
        }
        return Formatter2.toDebugString(this, new Object[]{getCurrentHandler(), getCurrentId(), error}, error != null);
    }

    /**
     * Records a failure as the pending, suppressed error for this thread instead of throwing it,
     * so the running task raises it later through raiseSuppressed.
     */
    public static void suppressDispatchError(CallbackDelegate callbackDelegate, Object failure, boolean inConstructor, Integer code) {
        kotlin.Pair state;
        RuntimeException exception;
        String message;
        Integer id = getCurrentId();
        // Example: when called from a constructor with no callback id set, the id becomes -1;
        // outside a constructor it stays null.
        if (id == null && inConstructor) {
            id = -1;
        }
        String phase = inConstructor ? "constructor" : "dispatch";
        try {
            // FailureException and PrivilegeConstant are stored unchanged. Anything else is wrapped,
            // using its message or, when that is null, its toString.
            if (!(failure instanceof FailureException) && !(failure instanceof PrivilegeConstant)) {
                IntegratorEnvironment environment = getIntegratorEnvironment();
                Throwable throwable = failure instanceof Throwable ? (Throwable) failure : null;
                if (throwable != null) {
                    message = throwable.getMessage();
                    if (message == null) {
                        message = failure.toString();
                    }
                } else {
                    // A null failure throws NullPointerException here, which sends the call down
                    // the catch path with that exception as the cause.
                    message = failure.toString();
                }
                exception = RenbezaUtils.createError(environment, id, message, code, failure instanceof Throwable ? (Throwable) failure : null);
            } else {
                // These two types are stored as they are, through a cast to RuntimeException.
                exception = (RuntimeException) failure;
            }
            TaggedLogger activeLogger = getActiveLogger();
            if (activeLogger != null) {
                activeLogger.logWith(5, "Suppressed %s exception: %s -> %s: %s", phase, callbackDelegate, id, exception);
            }
            // TRUE marks the error as suppressed, which makes raiseSuppressed log a warning before
            // rethrowing it.
            state = new kotlin.Pair(exception, Boolean.TRUE);
        } catch (Throwable suppressFailure) {
            // If building the error fails, a PrivilegeConstant made from that failure is stored instead,
            // so an error is always left pending.
            IntegratorEnvironment environment = getIntegratorEnvironment();
            String failureMessage = suppressFailure.getMessage();
            if (failureMessage == null) {
                failureMessage = suppressFailure.toString();
            }
            PrivilegeConstant createError = RenbezaUtils.createError(environment, id, failureMessage, code, suppressFailure);
            TaggedLogger activeLogger = getActiveLogger();
            if (activeLogger != null) {
                // Logged at level 6 together with the failure that stopped the normal path.
                activeLogger.logFull(6, suppressFailure, "Could not suppress %s exception: %s -> %s: %s", phase, callbackDelegate, id, createError);
            }
            state = new kotlin.Pair(createError, Boolean.TRUE);
        }
        // Replaces any error already pending on this thread.
        setPendingState(state);
    }

    // The same context under the names its callers use.
    public static final ThreadLocal current = currentId;
    /**
     * currentRequest is the same ThreadLocal object as currentId, not a separate slot; threadState
     * and pendingStates likewise share pendingState, so a write through any name is seen through
     * the others.
     */
    public static final ThreadLocal currentRequest = currentId;
    public static final ThreadLocal threadState = pendingState;
    public static final ThreadLocal pendingStates = pendingState;

    public static TaggedLogger getLogger() {
        return getActiveLogger();
    }

    public static TaggedLogger logger() {
        return getActiveLogger();
    }

    public static Handler currentHandler() {
        return getCurrentHandler();
    }

    public static Integer currentCallback() {
        return getCurrentId();
    }

    public static Integer currentCallbackId() {
        return getCurrentId();
    }

    public static Integer currentScope() {
        return getCurrentId();
    }

    public static IntegratorEnvironment environment() {
        return getIntegratorEnvironment();
    }

    public static boolean isCurrentLooper(Handler handler) {
        return isOnLooper(handler);
    }

    public static boolean isCurrent(Handler handler) {
        return isOnLooper(handler);
    }

    public static boolean isHandlerThread(Handler handler) {
        return isOnLooper(handler);
    }

    /**
     * All four of these return isClientResumed, boxed as a Boolean.
     */
    public static Boolean isResumed() {
        return isClientResumed();
    }

    public static Boolean isReentrant() {
        return isClientResumed();
    }

    public static Boolean isSuppressedException() {
        return isClientResumed();
    }

    public static Boolean isMainThread() {
        return isClientResumed();
    }

    /**
     * Every setter from here to recordFailure forwards to setPendingState, so a state with a null
     * error clears the slot whichever name is used.
     */
    public static void putPendingState(kotlin.Pair state) {
        setPendingState(state);
    }

    public static void setPending(kotlin.Pair state) {
        setPendingState(state);
    }

    public static void setPendingException(kotlin.Pair state) {
        setPendingState(state);
    }

    public static void setSuppressed(kotlin.Pair state) {
        setPendingState(state);
    }

    public static void setFailure(kotlin.Pair state) {
        setPendingState(state);
    }

    public static void recordFailure(kotlin.Pair state) {
        setPendingState(state);
    }

    /**
     * Each of these four reads and clears the slot exactly as takePendingState does.
     */
    public static kotlin.Pair takePending() {
        return takePendingState();
    }

    public static kotlin.Pair takePendingException() {
        return takePendingState();
    }

    public static kotlin.Pair takeSuppressed() {
        return takePendingState();
    }

    public static kotlin.Pair takeFailure() {
        return takePendingState();
    }

    /**
     * finalizePending, finishCallback and finish all throw the error when it is non-null.
     */
    public static void finalizePending(int id, Throwable error, boolean suppressed) {
        raiseSuppressed(id, error, suppressed);
    }

    public static void finishCallback(int id, Throwable error, boolean suppressed) {
        raiseSuppressed(id, error, suppressed);
    }

    public static boolean isOwnThread(Handler handler) {
        return isOnLooper(handler);
    }

    /**
     * post and dispatch both forward to dispatchOn, which posts the task or falls back to running
     * it inline.
     */
    public static void post(Handler handler, int id, RequestImpl activeRequest, kotlin.jvm.functions.Function0 task) {
        dispatchOn(handler, id, activeRequest, task);
    }

    public static void finish(int id, Throwable error, boolean suppressed) {
        raiseSuppressed(id, error, suppressed);
    }

    /**
     * Runs inline and returns null, or returns the handler for posting, exactly as runOnHandler
     * does.
     */
    public static Handler runOn(Handler handler, Integer id, RequestImpl activeRequest, kotlin.jvm.functions.Function0 task) {
        return runOnHandler(handler, id, activeRequest, task);
    }

    public static void dispatch(Handler handler, int id, RequestImpl activeRequest, kotlin.jvm.functions.Function0 task) {
        dispatchOn(handler, id, activeRequest, task);
    }

    /**
     * Stores the failure as suppressed pending state through suppressDispatchError.
     */
    public static void report(CallbackDelegate callbackDelegate, Object failure, boolean inConstructor, Integer code) {
        suppressDispatchError(callbackDelegate, failure, inConstructor, code);
    }

    /**
     * The cast to T is erased at run time, so any Throwable, checked or not, is thrown as it is;
     * the RuntimeException return type lets callers write throw sneakyThrow(e).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
