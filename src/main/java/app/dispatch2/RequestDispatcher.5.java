package app.dispatch2;

import android.os.Handler;

import app.action.CallbackDispatcher;
import app.dispatch.ClientCallbackTask;
import app.dispatch.RequestTask;
import app.dispatch.RequestTask2;
import app.function.BiCallback;
import app.ipc.BundleSource;
import app.ipc.LoggingHandler;
import app.ipc.MessageKey;
import app.ipc.MessengerClient;
import app.ipc.RequestInfo;
import app.logging.TaggedLogger;
import app.message.MessageBundle;
import app.transaction.SupportUtils;
import app.transaction2.ClientConnection;
import app.transaction2.ClientSession;
import app.util.Formatter2;
import app.util.LazyCache;
import app.util.Pair2;
import app.util.Strings;
import app.util.Uninitialized;
import client.internal.DeferredTask;
import client.internal.Disposable;
import client.internal.Handlers;
import client.internal.IdentifiedValue;
import client.internal.Named;
import client.internal.ServerTime;
import keys.DefaultPresets;
import logging.ExtendedLogger;
import logging2.LogMessage;

import io.renbeza.client.Action;
import io.renbeza.client.CallerCallback;
import io.renbeza.client.Client;
import io.renbeza.client.ClientOptions;
import io.renbeza.client.FailureException;
import io.renbeza.client.FailureUtil;
import io.renbeza.client.Handled;
import io.renbeza.client.Logger;
import io.renbeza.client.Manager;
import io.renbeza.client.MustRemainInBackground;
import io.renbeza.client.ProcessingAction;
import io.renbeza.client.RequestHandler;
import io.renbeza.client.RequestHandlerOnRequest;
import io.renbeza.client.RequestState;
import io.renbeza.client.Requests;
import io.renbeza.client.Tier;
import io.renbeza.client.domain.Integrator;
import io.renbeza.client.domain.IntegratorEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.TimeUnit;

/**
 * Subclasses supply the action runner, the action class, the timer session source, the dispatch
 * limit and per-class action configs.
 */
public abstract class RequestDispatcher implements Manager, Requests, Named, LogSink {
    public final RequestView store;
    public final String label;
    public final RenbezaClient client;
    public final IdentifiedValue dispatcher;
    public final TaggedLogger log;
    public final LazyCache limiter;
    public final ConcurrentHashMap cache;

    /**
     * The handler is the action itself if it is a RequestHandler. An ActionSession gets none. Any
     * other action falls back to the client options' handler. With no handler nothing is logged or
     * called.
     */
    public final void dispatchFinal(Long requestId, Action action, FailureImpl failure) {
        RequestHandler handler;
        if (action instanceof RequestHandler) {
            handler = (RequestHandler) action;
        } else {
            handler = null;
        }
        if (handler == null) {
            if (action instanceof ActionSession) {
                handler = null;
            } else {
                handler = client.options.getRequestHandler();
            }
        }
        if (handler != null) {
            Object noCode = "no code";
            TaggedLogger logger = this.log;
            if (logger != null) {
                ExtendedLogger formatter = logger.formatter;
                if (formatter.isEnabled(2)) {
                    LogMessage message = formatter.format("Action final, no request: %s = %s -> %s",
                            requestId == null ? "no code" : requestId, action, this);
                    if (message != null) {
                        logger.write(formatter.getTag(), 2, message);
                    } else if (message != null) {
                        logger.enqueue(2, message, formatter.getTag());
                    }
                }
            }
            try {
                if (action != null) {
                    Integer callbackId = 350;
                    String callbackName = CallbackIds.FORMATTER.format(callbackId, true);
                    Handler current = Dispatcher.getCurrentHandler();
                    boolean onLooper = Dispatcher.isOnLooper(current);
                    boolean offLooper = !onLooper;
                    AsyncHandler asyncHandler;
                    if (current instanceof AsyncHandler) {
                        asyncHandler = (AsyncHandler) current;
                    } else {
                        asyncHandler = null;
                    }
                    RequestImpl request;
                    if ((Object) action instanceof RequestImpl) {
                        request = (RequestImpl) (Object) action;
                    } else {
                        request = null;
                    }
                    // Runs inline only on an AsyncHandler whose thread naming is off. Every other
                    // case is handed to a named thread and returns at once.
                    if (asyncHandler == null || asyncHandler.getThreadNaming()) {
                        // Run on a named thread; a trailing "!" marks dispatch from off the looper
                        String threadId = request == null ? String.valueOf(350) : "350-" + request.info;
                        String name;
                        if (asyncHandler == null || (name = asyncHandler.getName()) == null) {
                            name = "renbeza-thread";
                        }
                        Formatter2.execute(threadId, name.concat(!onLooper ? "!" : ""),
                                new DispatchFinalTask(action, request, offLooper, asyncHandler, callbackName, handler,
                                        this, requestId, failure));
                        return;
                    }
                    Disposable disposable;
                    if (action instanceof LogSink) {
                        disposable = (LogSink) action;
                    } else {
                        disposable = null;
                    }
                    // A disposed action gets no final callback; the attempt is only logged at
                    // level 5.
                    if (disposable == null || !disposable.getDisposed()) {
                        if (request != null) {
                            // The callback id stays in the request's callbacks only while the
                            // handler runs; the finally block removes it.
                            ConcurrentLinkedDeque callbacks = request.callbacks;
                            if (callbacks != null) {
                                callbacks.add(350);
                            }
                        }
                        long startTime = System.currentTimeMillis();
                        try {
                            handler.onFinal(this, requestId, null, failure);
                        } catch (Throwable e) {
                            Dispatcher.setPending(new Pair2(e, Boolean.FALSE));
                        } finally {
                            // The pending pair is read in every case. The error is null unless the
                            // handler threw or something was already pending.
                            Pair2 pending = Dispatcher.takePending();
                            Throwable error = (Throwable) pending.first;
                            boolean flag = (Boolean) pending.second;
                            // Timing starts just before the handler call, so the record measures
                            // only the handler itself.
                            CallbackRecord record = new CallbackRecord(350, startTime, "exec",
                                    Boolean.valueOf(Dispatcher.isReentrant()), offLooper, error);
                            if (request != null) {
                                request.stats.record(record);
                                request.callbacks.remove(Integer.valueOf(350));
                            }
                            asyncHandler.getExecStats().record(record);
                            Dispatcher.finalizePending(350, error, flag);
                        }
                        return;
                    }
                    TaggedLogger activeLogger = Dispatcher.getActiveLogger();
                    if (activeLogger != null) {
                        ExtendedLogger formatter = activeLogger.formatter;
                        if (formatter.isEnabled(5)) {
                            LogMessage message = formatter.formatError(
                                    new IllegalStateException("!dispatch: " + callbackName + " ~ " + action),
                                    "Cannot dispatch, disposed: %s ~ %s", callbackName, action);
                            if (message != null) {
                                activeLogger.write(formatter.getTag(), 5, message);
                            } else if (message != null) {
                                activeLogger.enqueue(5, message, formatter.getTag());
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                logger.log(6, e, "Dispatch final raised exception: %s = %s -> %s",
                        requestId != null ? requestId : noCode, action, this);
            }
        }
    }

    /**
     * A timeout is only armed while the background monitor has a current entry. It still returns
     * true when there is no connection to post on.
     */
    public final boolean postMessageTimeout(RequestImpl request, int code, long delay) {
        boolean active;
        if (client.getClientManager().backgroundMonitor.current() != null) {
            active = true;
        } else {
            active = false;
        }
        if (active) {
            RequestInfo info = request.info;
            ClientSession session = getTimers();
            String name = "mrib:" + info;
            BackgroundTimeoutTask task = new BackgroundTimeoutTask(this, request, info, code);
            ClientConnection connection = session.connector.getConnection();
            if (connection != null) {
                MessengerClient messenger = connection.messenger;
                Handler handler = (LoggingHandler) messenger.handler.getValue();
                ExtendedLogger messengerLog = messenger.log;
                // Posted on the messenger's own handler, so the timeout runs on that thread after
                // the given delay in milliseconds.
                handler.postDelayed(new DeferredTask(handler, messengerLog, task, name), delay);
            }
        }
        return active;
    }

    public final boolean abortLocked(RequestImpl request, FailureImpl failure) {
        IdentifiedValue dispatcher = this.dispatcher;
        Object result;
        synchronized (dispatcher.lock) {
            // Runs under the dispatcher lock, so the abort cannot interleave with result handling
            // that holds the same lock.
            result = Formatter2.runLocked(dispatcher, null, new RequestAbortAction(request, this, failure, 0), 5);
        }
        return (Boolean) result;
    }

    public final boolean abort(RequestImpl request, FailureImpl failure, boolean notify) {
        Integer abortCode = 320;
        Action action;
        if (request != null) {
            action = request.config.action;
        } else {
            action = null;
        }
        RequestHandler handler;
        if (action instanceof RequestHandler) {
            handler = (RequestHandler) action;
        } else {
            handler = null;
        }
        if (handler == null) {
            if (action instanceof ActionSession) {
                handler = null;
            } else {
                handler = client.options.getRequestHandler();
            }
        }
        boolean result = true;
        if (handler != null) {
            try {
                // A null request is reported as a successful abort without calling any handler.
                if (request == null) {
                    return result;
                }
                ConcurrentLinkedDeque callbacks = request.callbacks;
                Integer callbackId = Dispatcher.getCurrentId();
                // Aborting is only possible inside a dispatched callback. Outside one, this
                // throws, and the catch below turns that into a failed abort.
                if (callbackId == null) {
                    throw new IllegalStateException("!callback");
                }
                int id = callbackId;
                String callbackName = CallbackIds.FORMATTER.format(callbackId, true);
                Handler current = Dispatcher.getCurrentHandler();
                boolean onLooper = Dispatcher.isOnLooper(current);
                boolean offLooper = !onLooper;
                AsyncHandler asyncHandler;
                if (current instanceof AsyncHandler) {
                    asyncHandler = (AsyncHandler) current;
                } else {
                    asyncHandler = null;
                }
                if (asyncHandler != null && !asyncHandler.getThreadNaming()) {
                    if (request.getDisposed()) {
                        TaggedLogger activeLogger = Dispatcher.getActiveLogger();
                        if (activeLogger == null) {
                            return result;
                        }
                        ExtendedLogger formatter = activeLogger.formatter;
                        if (formatter.isEnabled(5)) {
                            LogMessage message = formatter.formatError(
                                    new IllegalStateException("!dispatch: " + callbackName + " ~ " + request),
                                    "Cannot dispatch, disposed: %s ~ %s", callbackName, request);
                            if (message != null) {
                                activeLogger.write(formatter.getTag(), 5, message);
                            } else if (message != null) {
                                activeLogger.enqueue(5, message, formatter.getTag());
                            }
                        }
                        return result;
                    }
                    if (callbacks != null) {
                        callbacks.add(callbackId);
                    }
                    long startTime = System.currentTimeMillis();
                    boolean hasFailure = failure != null;
                    try {
                        handler.onAbort(request, hasFailure, failure);
                    } catch (Throwable e) {
                        Dispatcher.setPending(new Pair2(e, Boolean.FALSE));
                    } finally {
                        Pair2 pending = Dispatcher.takePending();
                        Throwable error = (Throwable) pending.first;
                        boolean flag = (Boolean) pending.second;
                        CallbackRecord record = new CallbackRecord(id, startTime, "exec",
                                Boolean.valueOf(Dispatcher.isReentrant()), offLooper, error);
                        request.stats.record(record);
                        request.callbacks.remove(callbackId);
                        asyncHandler.getExecStats().record(record);
                        Dispatcher.finalizePending(id, error, flag);
                    }
                    return result;
                }
                // The thread id joins the callback id and the request info with "-". The name gets
                // a trailing "!" when called off the looper.
                String threadId = id + "-" + request.info;
                String name;
                if (asyncHandler == null || (name = asyncHandler.getName()) == null) {
                    name = "renbeza-thread";
                }
                String threadName = name.concat(!onLooper ? "!" : "");
                CallbackRunnable runnable = new CallbackRunnable(request, request, id, offLooper, asyncHandler,
                        callbackName, handler, request, failure, 3);
                Formatter2.execute(threadId, threadName, runnable);
                return result;
            } catch (Throwable e) {
                Object[] args = {request, this};
                log.log(6, e, "Dispatch abort raised exception: %s -> %s", args);
                Object reason;
                // A FailureException is passed on as the reason unchanged. Any other throwable is
                // wrapped in a new failure with code 320.
                if (e instanceof FailureException) {
                    reason = (FailureException) e;
                } else {
                    reason = null;
                }
                if (reason == null) {
                    reason = createExceptionFailure(this, request, "request abort", e, abortCode, null, null, 48);
                }
                dispatchRequest(this, request, null, reason, notify, abortCode, false, 98);
                // False is returned only when dispatching the abort itself threw. A handler
                // exception caught in the inline path still returns true.
                result = false;
            }
        }
        return result;
    }

    public final boolean processMessage(RequestImpl request, MessageKey key, Object value, int code,
            BiCallback callback) {
        Object resolved = request.config.resolveValue(request, key, value);
        // Only a non-null value that resolves to a MatchKey is handled. Otherwise false is
        // returned and the message is left to the caller.
        if (value != null && resolved instanceof MatchKey) {
            Pair2 pair = request.resolveResult(value, ((MatchKey) resolved).strict);
            Object result = pair.first;
            FailureImpl error = (FailureImpl) pair.second;
            if (error != null) {
                // A mismatch aborts the request with code 110 instead of dispatching the result.
                dispatch(request, 110, new RequestAbortAction(this, request, error, 2));
            } else {
                dispatch(request, code, new RequestTask(callback, resolved, result));
            }
            return true;
        }
        return false;
    }

    public final boolean dispatchOnRequest(Action action, Long code, RequestHandlerOnRequest onRequest,
            CallerCallback callback) {
        IdentifiedValue dispatcher = this.dispatcher;
        Object result;
        synchronized (dispatcher.lock) {
            result = Formatter2.runLocked(dispatcher, null,
                    new CallbackDispatcher(this, action, code, callback, onRequest, 6), 5);
        }
        return (Boolean) result;
    }

    public final void disposeRequests(ArrayList list) {
        List requested = store.requested();
        // The outstanding requests are copied out before disconnecting, so the caller can still
        // act on them.
        if (list != null) {
            list.addAll(requested);
        }
        // The lazy timer session is only touched if it was already created, so disposal never
        // creates one just to disconnect it.
        if (limiter.value != Uninitialized.INSTANCE) {
            // The disconnect reason is 50 when requests are still outstanding and 0 when none
            // remain.
            int code = requested.isEmpty() ? 0 : 50;
            getTimers().connector.disconnect(110, code, "client disposed");
            SupportUtils.disposeAll();
        }
    }

    public final Handler resolveHandler(Action action) {
        ClientOptions options = client.options;
        boolean isHandled = action instanceof Handled;
        AsyncHandler asyncHandler = null;
        Handled handled;
        if (isHandled) {
            handled = (Handled) action;
        } else {
            handled = null;
        }
        Handler handler;
        // The action's own handler wins, then the options' handler.
        if (handled == null || (handler = handled.getHandler()) == null) {
            handler = options.getHandler();
        }
        if (handler instanceof AsyncHandler) {
            asyncHandler = (AsyncHandler) handler;
        }
        // Thread naming comes first from an AsyncHandler, then from the action, then from the
        // client options.
        return Handlers.wrap(handler, asyncHandler != null ? asyncHandler.getThreadNaming()
                : handled != null ? handled.getThreadNaming() : options.getThreadNaming());
    }

    public Boolean handleCallback(RequestImpl request, BundleSource bundle, Object value,
            ClientCallbackTask callback) {
        ActionRunner runner = request.config;
        MessageKey key = ((MessageBundle) bundle).key;
        if (runner.action instanceof ProcessingAction) {
            int code = key.code;
            if (code == DefaultPresets.PROGRESS.code) {
                Object resolved = runner.resolveValue(request, key, value);
                Boolean handled = Boolean.TRUE;
                if (resolved.equals(handled)) {
                    // The progress value is recorded as its string form, so a null value is
                    // recorded as "null". A null value is forwarded as TRUE.
                    updateSubscriptionState(request, String.valueOf(value), 330);
                    callback.runRequest(request, bundle, value == null ? handled : value, null, null, null,
                            Boolean.FALSE);
                    return handled;
                }
            }
        }
        if (request.config.action instanceof ProcessingAction) {
            int code = key.code;
            if (code == DefaultPresets.RESULT.code) {
                Object resolved = runner.resolveValue(request, key, value);
                Boolean handled = Boolean.TRUE;
                if (resolved.equals(handled)) {
                    Boolean completed;
                    synchronized (dispatcher.lock) {
                        // The check and the completion share the dispatcher lock, so a result that
                        // arrives after the request went final is not completed twice. The
                        // callback below still runs for it, and the method then returns null.
                        if (!request.state.getFinal()) {
                            if (value instanceof FailureImpl) {
                                // A 430 failure only completes the request once enough retries were made
                                if (FailureUtil.hasFailureCode(value, 430)) {
                                    Integer callbackCode = request.callbackCode;
                                    // A null callback code counts as below the threshold, so a 430
                                    // failure completes the request only once the callback code
                                    // has reached 3.
                                    if (callbackCode == null || callbackCode.intValue() < 3) {
                                        completed = null;
                                    } else {
                                        // The parameter entry for this key is removed before
                                        // completion. The request then no longer holds the
                                        // consumed key.
                                        runner.parameters.remove(key);
                                        complete(request, value);
                                        completed = handled;
                                    }
                                } else {
                                    runner.parameters.remove(key);
                                    complete(request, value);
                                    completed = handled;
                                }
                            } else if (value == null && !request.config.context.retry.enabled) {
                                completed = null;
                            } else {
                                runner.parameters.remove(key);
                                complete(request, value);
                                completed = handled;
                            }
                        } else {
                            completed = null;
                        }
                        // Runs while still holding the lock, whether or not the request was
                        // completed.
                        callback.runRequest(request, bundle, handled, null, null, null, Boolean.FALSE);
                    }
                    // TRUE means this message completed the request; null means it was accepted
                    // but left the request as it was.
                    return completed;
                }
            }
        }
        // Any key other than progress or result on a processing action ends here. The caller gets
        // a remote failure (470 / 5011) and FALSE.
        String message = "unexpected message callback: " + key;
        Tier tier = Tier.REMOTE;
        FailureImpl failure = new FailureImpl(null, null, null, 470, Integer.valueOf(5011), 0, tier, message, null,
                3407);
        Boolean unhandled = Boolean.FALSE;
        callback.runRequest(request, bundle, null, null, null, failure, unhandled);
        return unhandled;
    }

    public abstract ActionRunner createRunner(Action action);

    public abstract Class getActionClass(Action action);

    public abstract ClientSession getTimersSource();

    public abstract int getDispatchLimit();

    public final void complete(RequestImpl request, Object value) {
        // A failure result is rebuilt from its value before the state is stored; any other value
        // is stored as is.
        Object result = value instanceof FailureImpl
                ? createFailure(this, value, request, ((FailureImpl) value).value, 8)
                : value;
        updateState(this, request, RequestState.COMPLETED, result, null, null, 24);
        updateSubscriptionState(request, "COMPLETED", 340);
        Action action = request.config.action;
        MustRemainInBackground background = action instanceof MustRemainInBackground
                ? (MustRemainInBackground) action
                : null;
        // A request that must stay in the background gets its result dispatched early (code 345)
        // only when it asks for an early result.
        if (background != null && background.getEarlyResult()) {
            dispatch(request, 345, new RequestTask2(this, request, result, background, 5));
        }
    }

    /**
     * The first call creates the session through the lazy cache; later calls reuse it.
     */
    public final ClientSession getTimers() {
        return (ClientSession) limiter.getValue();
    }

    public final TaggedLogger getLogSink() {
        return log;
    }

    public final ActionConfig getHandlerFor(Action action) {
        Class type = getActionClass(action);
        if (type != null) {
            boolean session = action instanceof ActionSession;
            // Configs are cached per action class and session flag, so session and plain actions
            // of one class get separate entries.
            Pair2 key = new Pair2(type, session);
            ConcurrentHashMap cache = this.cache;
            ActionConfig config = (ActionConfig) cache.get(key);
            if (config != null) {
                return config;
            }
            ActionConfig created = createHandler(type, session);
            // A null config is never cached, so creation is tried again on the next call.
            // Concurrent callers may each create one; the later put replaces the earlier.
            if (created != null) {
                cache.put(key, created);
                return created;
            }
        }
        return null;
    }

    public abstract ActionConfig createHandler(Class action, boolean session);

    @Override
    public final Client getClient() {
        return client;
    }

    @Override
    public final boolean getDisposed() {
        return client.getClientManager().getDisposed();
    }

    @Override
    public final Logger getLog() {
        return log;
    }

    @Override
    public final String getName() {
        return label;
    }

    @Override
    public final boolean getProcessing() {
        return store.getProcessing();
    }

    public final FailureImpl validateDevice(int code) {
        RenbezaClient client = this.client;
        AppSdkInfo descriptor = client.getClientManager().getDescriptor();
        int api = descriptor.sdkInt;
        int target = descriptor.targetSdk;
        Pair2 invalid;
        // Checks run in order: device API, then target API, then the clock, then the integrator.
        // The first failure is returned.
        if (api < 26) {
            invalid = new Pair2(1, Strings.join("api: ", descriptor.sdkInt, " < 26"));
        } else if (target < 23) {
            invalid = new Pair2(2, Strings.join("api target: ", target, " < 23"));
        } else {
            int minSdkVersion = descriptor.applicationInfo.minSdkVersion;
            Integer boxedMinSdk = minSdkVersion;
            TaggedLogger log = client.getLog();
            // A minimum SDK below 23 only logs a warning; it does not reject the device.
            boolean belowMinimum = minSdkVersion < 23;
            if (log != null) {
                ExtendedLogger formatter = log.formatter;
                if (belowMinimum && formatter.isEnabled(5)) {
                    LogMessage message = formatter.formatMismatch(boxedMinSdk, 23);
                    if (message != null) {
                        log.write(formatter.getTag(), 5, message);
                    } else if (message != null) {
                        log.enqueue(5, message, formatter.getTag());
                    }
                }
            }
            invalid = null;
        }
        FailureImpl error;
        if (invalid != null) {
            int reason = ((Number) invalid.first).intValue();
            String message = Strings.concat("invalid Android ", (String) invalid.second);
            // The failure code is offset from the caller's code by 70, e.g. code 5 gives 75. The
            // reason is 1 for the device API and 2 for the target.
            error = new FailureImpl(null, null, null, 10, Integer.valueOf(reason), code + 70, null, message, null,
                    3471);
        } else {
            error = null;
        }
        if (error != null) {
            return error;
        }
        // Reject a device clock too far from server time, unless quarantined
        if (Quarantine.quarantinedUntil() == null) {
            ServerTime environmentHolder = client.environmentHolder;
            if (environmentHolder != null) {
                long skew = environmentHolder.getSkew(TimeUnit.MINUTES);
                // Accepted skew runs from 240 minutes behind to 720 minutes ahead, i.e. 4 hours
                // back to 12 hours forward. Values outside this range fail.
                if (skew < -240L || skew > 720L) {
                    // The sign of the skew picks which side of the comparison the reference time
                    // is printed on.
                    String rel = Long.signum(skew) >= 0 ? "<" : ">";
                    String message = "device time skewed " + skew + "m: "
                            + Formatter2.formatTime(environmentHolder.reference) + " " + rel + " "
                            + Formatter2.formatTime(environmentHolder.current);
                    Tier tier = Tier.LOCAL;
                    return new FailureImpl(null, null, null, 330, Integer.valueOf(199), 170, tier, message, null,
                            3343);
                }
            }
        }
        ClientManagerImpl clientManager = client.getClientManager();
        Integrator integrator = clientManager.integrator;
        String id = integrator.getId();
        String merchant = integrator.getMerchant();
        int[] secret = clientManager.integrator.getSecret();
        // The integrator secret is passed as a copy, so validation cannot change the integrator's
        // own array.
        int[] secretCopy = Arrays.copyOf(secret, secret.length);
        IntegratorEnvironment env = integrator.getEnvironment();
        return client.getClientManager().validateIntegrator(id, merchant, secretCopy, env, null, code);
    }
}
