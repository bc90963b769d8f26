package app.action;

import android.content.Context;
import android.os.Handler;

import factory.ClientFactory;
import app.context.ActionContextImpl;
import app.dispatch2.ActionRunner;
import app.dispatch2.ClientCapabilities;
import app.dispatch2.ActionSession;
import app.dispatch2.CallbackIdFormatter;
import app.dispatch2.CallbackRecord;
import app.dispatch2.Dispatcher;
import app.dispatch2.RequestCallback;
import app.dispatch2.CallbackTracker;
import app.dispatch2.ExecTask;
import app.dispatch2.EncryptedKey;
import app.dispatch2.RequestDispatcher;
import app.dispatch2.FailureImpl;
import app.dispatch2.ObtainedRequestTask;
import app.dispatch2.RequestImpl;
import app.dispatch2.RequestAbortAction;
import app.dispatch2.RequestOptionsImpl;
import app.dispatch2.AsyncHandler;

import app.dispatch.ClientCallbackTask;
import app.dispatch.ResponseTask;
import app.ipc.BundleSource;
import app.ipc.MessageKey;
import app.ipc.MessengerClient;
import app.logging.TaggedLogger;
import app.model.ClientLambda;
import callbacks.TargetsCallback;
import format.Formatter2;
import app.transaction2.ClientConnection;
import app.transaction2.ClientConnector;
import app.transaction2.ClientSession;
import app.transaction2.ConnectionHandler;
import app.transaction2.PingRequest;
import app.transaction2.Pinger;
import app.transaction2.ReplyHandler;
import client.internal.Disposable;
import logging.ExtendedLogger;
import logging2.LogMessage;

import io.renbeza.client.Action;
import io.renbeza.client.CallerCallback;
import io.renbeza.client.Entity;
import io.renbeza.client.FailureException;
import io.renbeza.client.RequestHandlerOnRequest;
import io.renbeza.client.RequestHandlerOnRequestOptions;
import io.renbeza.client.RenbezaOnTargets;
import io.renbeza.client.config.LoginRenbeza;

import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Deferred call whose behaviour is selected by {@code caseIndex}; the five arguments are interpreted per case.
 */
public final class CallbackDispatcher extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final int caseIndex;
    public final Object arg1;
    public final Object arg2;
    public final Object arg3;
    public final Object arg4;
    public final Object arg5;
    // The lock of case 5's condition, which is signalled under it.
    private ReentrantLock lock;

    /**
     * Each case casts its arguments to fixed types, so arguments in the wrong slot for the given
     * caseIndex fail with ClassCastException only when invoke runs.
     */
    public CallbackDispatcher(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, int caseIndex) {
        super(0);
        this.caseIndex = caseIndex;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
        this.arg4 = arg4;
        this.arg5 = arg5;
    }

    /**
     * The parameter order differs from the fields: request goes to arg1, dispatcher to arg2,
     * result to arg3, responseTask to arg4 and source to arg5, matching what case 4 of invoke
     * reads.
     */
    public CallbackDispatcher(RequestDispatcher dispatcher, RequestImpl request, BundleSource source, Object result, ResponseTask responseTask) {
        super(0);
        this.caseIndex = 4;
        this.arg2 = dispatcher;
        this.arg1 = request;
        this.arg5 = source;
        this.arg3 = result;
        this.arg4 = responseTask;
    }

    /**
     * Fields are filled as case 5 reads them: request in arg1, dispatcher in arg2, options in
     * arg3, requestOptions in arg4 and the condition in arg5.
     */
    public CallbackDispatcher(RequestDispatcher dispatcher, RequestHandlerOnRequestOptions options, RequestImpl request, RequestOptionsImpl requestOptions, Condition condition, ReentrantLock lock) {
        super(0);
        this.caseIndex = 5;
        this.arg2 = dispatcher;
        this.arg3 = options;
        this.arg1 = request;
        this.arg4 = requestOptions;
        this.arg5 = condition;
        this.lock = lock;
    }

    /**
     * Every case returns unit except case 6, which returns whether the request was submitted;
     * callers of case 6 must read the result as a Boolean.
     */
    @Override
    public final Object invoke() {
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        switch (this.caseIndex) {
            case 0: {
                RequestImpl request = (RequestImpl) this.arg1;
                LoginRenbeza login = (LoginRenbeza) request.config.action;
                LoginRenbeza.State state = (LoginRenbeza.State) this.arg2;
                EncryptedKey loginRequest = (EncryptedKey) this.arg3;
                RequestCallback credentialsCallback = (RequestCallback) this.arg4;
                BundleSource source = (BundleSource) this.arg5;
                CallbackTracker execPhase = request.execPhase;
                ConcurrentLinkedDeque callbacks = request.callbacks;
                // Must run inside a callback context; without a current callback id this throws
                // IllegalStateException("!callback") before anything is dispatched.
                Integer callbackId = Dispatcher.currentCallbackId();
                if (callbackId == null) {
                    throw new IllegalStateException("!callback");
                }
                int id = callbackId;
                String callbackName = CallbackIdFormatter.formatter.format(callbackId, true);
                Handler handler = Dispatcher.currentHandler();
                boolean ownThread = Dispatcher.isOwnThread(handler);
                boolean foreignThread = !ownThread;
                AsyncHandler renbezaHandler;
                if (handler instanceof AsyncHandler) {
                    renbezaHandler = (AsyncHandler) handler;
                } else {
                    renbezaHandler = null;
                }
                // Runs inline only when the handler is a AsyncHandler with thread naming off, so
                // renbezaHandler is non-null in this branch; every other case goes to a named
                // thread below.
                if (renbezaHandler != null && !renbezaHandler.getThreadNaming()) {
                    // A disposed request drops the login callback: it is only logged at level 5,
                    // with an exception attached for the stack trace, and nothing is recorded.
                    if (request.getDisposed()) {
                        TaggedLogger log = Dispatcher.logger();
                        if (log != null) {
                            ExtendedLogger logger = log.logger;
                            if (logger.isEnabled(5)) {
                                LogMessage message = logger.errorWith(new IllegalStateException("!dispatch: " + callbackName + " ~ " + request),
                                        "Cannot dispatch, disposed: %s ~ %s", callbackName, request);
                                if (message != null) {
                                    log.withSpan(logger.getTagName(), 5, message);
                                } else if (message != null) {
                                    log.logAt(5, message, logger.getTagName());
                                }
                            }
                        }
                    } else {
                        // The id stays in the request's callback list while the callback runs;
                        // every exit path below removes it again.
                        if (callbacks != null) {
                            callbacks.add(callbackId);
                        }
                        long startTime = System.currentTimeMillis();
                        try {
                            credentialsCallback.recordResult(source);
                            login.onCredentials(request, state, loginRequest, credentialsCallback);
                        } catch (Throwable e) {
                            // If recording the failure itself throws, the exec record is still
                            // written and the callback finished before e2 propagates, so the stats
                            // and the callback list stay consistent.
                            try {
                                Dispatcher.recordFailure(new kotlin.Pair(e, Boolean.FALSE));
                            } catch (Throwable e2) {
                                kotlin.Pair result = Dispatcher.takeFailure();
                                Throwable error = (Throwable) result.getFirst();
                                boolean rethrow = (Boolean) result.getSecond();
                                CallbackRecord record = new CallbackRecord(id, startTime, "exec", Boolean.valueOf(Dispatcher.isMainThread()),
                                        foreignThread, error);
                                execPhase.record(record);
                                callbacks.remove(callbackId);
                                renbezaHandler.getExecStats().record(record);
                                Dispatcher.finishCallback(id, error, rethrow);
                                throw e2;
                            }
                            // A callback exception is not rethrown here; whether it surfaces is
                            // left to the rethrow flag passed to finishCallback.
                            kotlin.Pair result = Dispatcher.takeFailure();
                            Throwable error = (Throwable) result.getFirst();
                            boolean rethrow = (Boolean) result.getSecond();
                            CallbackRecord record = new CallbackRecord(id, startTime, "exec", Boolean.valueOf(Dispatcher.isMainThread()),
                                    foreignThread, error);
                            execPhase.record(record);
                            callbacks.remove(callbackId);
                            renbezaHandler.getExecStats().record(record);
                            Dispatcher.finishCallback(id, error, rethrow);
                            return unit;
                        }
                        // Normal completion does the same bookkeeping as the failure paths: record
                        // in the request's exec phase, remove the id, record in the handler's
                        // stats, then finish the callback.
                        kotlin.Pair result = Dispatcher.takeFailure();
                        Throwable error = (Throwable) result.getFirst();
                        boolean rethrow = (Boolean) result.getSecond();
                        CallbackRecord record = new CallbackRecord(id, startTime, "exec", Boolean.valueOf(Dispatcher.isMainThread()),
                                foreignThread, error);
                        execPhase.record(record);
                        callbacks.remove(callbackId);
                        renbezaHandler.getExecStats().record(record);
                        Dispatcher.finishCallback(id, error, rethrow);
                    }
                } else {
                    // The thread id joins the callback id and the request info, e.g. id 7 gives
                    // "7-" followed by request.info.
                    String threadId = id + "-" + request.info;
                    String name;
                    // Falls back to "renbeza-thread" when there is no AsyncHandler or it has no
                    // name; from a foreign thread the name becomes "renbeza-thread!".
                    if (renbezaHandler == null || (name = renbezaHandler.getName()) == null) {
                        name = "renbeza-thread";
                    }
                    // Run the callback on a named thread; a trailing "!" marks a foreign caller thread
                    Formatter2.runNamed(threadId, name.concat(!ownThread ? "!" : ""),
                            new DispatchTask(request, request, id, foreignThread, renbezaHandler, callbackName, login, request, state,
                                    loginRequest, credentialsCallback, source));
                }
                return unit;
            }
            case 1: {
                ClientFactory clientHolder = ClientFactory.CLIENT_HOLDER;
                RenbezaOnTargets targets = (RenbezaOnTargets) this.arg1;
                Context context = (Context) this.arg2;
                Map map = (Map) this.arg3;
                ClientLambda clientLambda = (ClientLambda) this.arg4;
                app.dispatch2.CallbackDispatcher targetsCallback = (app.dispatch2.CallbackDispatcher) this.arg5;
                // Any throwable from dispatching the targets callback, including a missing
                // callback id, ends up here and is reported back as a failure below instead of
                // propagating.
                Throwable failureCause = null;
                try {
                    Integer callbackId = Dispatcher.currentCallbackId();
                    if (callbackId == null) {
                        throw new IllegalStateException("!callback");
                    }
                    int id = callbackId;
                    String callbackName = CallbackIdFormatter.formatter.format(callbackId, true);
                    Handler handler = Dispatcher.currentHandler();
                    boolean ownThread = Dispatcher.isOwnThread(handler);
                    boolean foreignThread = !ownThread;
                    AsyncHandler renbezaHandler;
                    if (handler instanceof AsyncHandler) {
                        renbezaHandler = (AsyncHandler) handler;
                    } else {
                        renbezaHandler = null;
                    }
                    // Same rule as case 0, written inverted: a named thread is used unless a
                    // AsyncHandler with thread naming off is present.
                    if (renbezaHandler == null || renbezaHandler.getThreadNaming()) {
                        String threadId = String.valueOf(id);
                        String name;
                        if (renbezaHandler == null || (name = renbezaHandler.getName()) == null) {
                            name = "renbeza-thread";
                        }
                        Formatter2.runNamed(threadId, name.concat(!ownThread ? "!" : ""),
                                new ExecTask(null, id, foreignThread, renbezaHandler, callbackName, targets, context, map, clientLambda,
                                        targetsCallback));
                    } else {
                        Disposable disposable;
                        // Disposal can only be detected when the client holder is a Disposable;
                        // any other holder is always dispatched.
                        if (clientHolder instanceof Disposable) {
                            disposable = (Disposable) clientHolder;
                        } else {
                            disposable = null;
                        }
                        if (disposable != null && disposable.getDisposed()) {
                            TaggedLogger log = Dispatcher.logger();
                            if (log != null) {
                                ExtendedLogger logger = log.logger;
                                if (logger.isEnabled(5)) {
                                    LogMessage message = logger.errorWith(new IllegalStateException("!dispatch: " + callbackName + " ~ "
                                            + clientHolder), "Cannot dispatch, disposed: %s ~ %s", callbackName, clientHolder);
                                    if (message != null) {
                                        log.withSpan(logger.getTagName(), 5, message);
                                    } else if (message != null) {
                                        log.logAt(5, message, logger.getTagName());
                                    }
                                }
                            }
                        } else {
                            long startTime = System.currentTimeMillis();
                            try {
                                kotlin.jvm.internal.Ref.BooleanRef resultRef = new kotlin.jvm.internal.Ref.BooleanRef();
                                targets.onTargets(context, map, new TargetsCallback(resultRef, targets, map, clientLambda, targetsCallback));
                            } catch (Throwable e) {
                                try {
                                    Dispatcher.recordFailure(new kotlin.Pair(e, Boolean.FALSE));
                                } catch (Throwable e2) {
                                    kotlin.Pair result = Dispatcher.takeFailure();
                                    Throwable error = (Throwable) result.getFirst();
                                    boolean rethrow = (Boolean) result.getSecond();
                                    CallbackRecord record = new CallbackRecord(id, startTime, "exec",
                                            Boolean.valueOf(Dispatcher.isMainThread()), foreignThread, error);
                                    renbezaHandler.getExecStats().record(record);
                                    Dispatcher.finishCallback(id, error, rethrow);
                                    throw e2;
                                }
                            }
                            kotlin.Pair result = Dispatcher.takeFailure();
                            Throwable error = (Throwable) result.getFirst();
                            boolean rethrow = (Boolean) result.getSecond();
                            CallbackRecord record = new CallbackRecord(id, startTime, "exec",
                                    Boolean.valueOf(Dispatcher.isMainThread()), foreignThread, error);
                            renbezaHandler.getExecStats().record(record);
                            Dispatcher.finishCallback(id, error, rethrow);
                        }
                    }
                } catch (Throwable e) {
                    // Suppressed and logged at level 6; the failure is delivered to
                    // targetsCallback instead of being thrown to the caller.
                    failureCause = e;
                    TaggedLogger log = Dispatcher.logger();
                    if (log != null) {
                        log.logThrowable(6, e, "Suppressed %s callback exception: %s -> %s", Entity.POS, CallbackIdFormatter.describe(null), clientHolder);
                    }
                }
                // Report a failed targets callback back as a failure result
                if (failureCause != null) {
                    // This lookup runs outside the try, so a missing callback id here escapes
                    // invoke as IllegalStateException.
                    Integer callbackId = Dispatcher.currentCallbackId();
                    if (callbackId == null) {
                        throw new IllegalStateException("!callback");
                    }
                    int id = callbackId;
                    String callbackName = CallbackIdFormatter.formatter.format(callbackId, true);
                    Handler handler = Dispatcher.currentHandler();
                    boolean ownThread = Dispatcher.isOwnThread(handler);
                    boolean foreignThread = !ownThread;
                    AsyncHandler renbezaHandler;
                    if (handler instanceof AsyncHandler) {
                        renbezaHandler = (AsyncHandler) handler;
                    } else {
                        renbezaHandler = null;
                    }
                    if (renbezaHandler != null && !renbezaHandler.getThreadNaming()) {
                        Disposable disposable;
                        if (clientHolder instanceof Disposable) {
                            disposable = (Disposable) clientHolder;
                        } else {
                            disposable = null;
                        }
                        if (disposable != null && disposable.getDisposed()) {
                            TaggedLogger log = Dispatcher.logger();
                            if (log != null) {
                                ExtendedLogger logger = log.logger;
                                if (logger.isEnabled(5)) {
                                    LogMessage message = logger.errorWith(new IllegalStateException("!dispatch: " + callbackName + " ~ "
                                            + clientHolder), "Cannot dispatch, disposed: %s ~ %s", callbackName, clientHolder);
                                    if (message != null) {
                                        log.withSpan(logger.getTagName(), 5, message);
                                    } else if (message != null) {
                                        log.logAt(5, message, logger.getTagName());
                                    }
                                }
                            }
                        } else {
                            long startTime = System.currentTimeMillis();
                            try {
                                // The callback receives a null result together with the cause
                                // converted by ClientFactory.toFailure.
                                targetsCallback.invoke(null, ClientFactory.toFailure(failureCause, null, null));
                            } catch (Throwable e) {
                                try {
                                    Dispatcher.recordFailure(new kotlin.Pair(e, Boolean.FALSE));
                                } catch (Throwable e2) {
                                    kotlin.Pair result = Dispatcher.takeFailure();
                                    Throwable error = (Throwable) result.getFirst();
                                    boolean rethrow = (Boolean) result.getSecond();
                                    CallbackRecord record = new CallbackRecord(id, startTime, "exec",
                                            Boolean.valueOf(Dispatcher.isMainThread()), foreignThread, error);
                                    renbezaHandler.getExecStats().record(record);
                                    Dispatcher.finishCallback(id, error, rethrow);
                                    throw e2;
                                }
                                kotlin.Pair result = Dispatcher.takeFailure();
                                Throwable error = (Throwable) result.getFirst();
                                boolean rethrow = (Boolean) result.getSecond();
                                CallbackRecord record = new CallbackRecord(id, startTime, "exec",
                                        Boolean.valueOf(Dispatcher.isMainThread()), foreignThread, error);
                                renbezaHandler.getExecStats().record(record);
                                Dispatcher.finishCallback(id, error, rethrow);
                                return unit;
                            }
                            kotlin.Pair result = Dispatcher.takeFailure();
                            Throwable error = (Throwable) result.getFirst();
                            boolean rethrow = (Boolean) result.getSecond();
                            CallbackRecord record = new CallbackRecord(id, startTime, "exec",
                                    Boolean.valueOf(Dispatcher.isMainThread()), foreignThread, error);
                            renbezaHandler.getExecStats().record(record);
                            Dispatcher.finishCallback(id, error, rethrow);
                        }
                    } else {
                        // The thread id here is just the callback id, e.g. "12", without request
                        // info.
                        String threadId = String.valueOf(id);
                        String threadName = "renbeza-thread";
                        if (renbezaHandler != null) {
                            String name = renbezaHandler.getName();
                            if (name != null) {
                                threadName = name;
                            }
                        }
                        Formatter2.runNamed(threadId, threadName.concat(ownThread ? "" : "!"),
                                new app.dispatch2.DispatchTask5(null, id, foreignThread, renbezaHandler, callbackName, targetsCallback, failureCause));
                    }
                }
                return unit;
            }
            case 2: {
                FailureImpl failure = (FailureImpl) this.arg5;
                RequestDispatcher dispatcher = (RequestDispatcher) this.arg2;
                CallerCallback callback = (CallerCallback) this.arg1;
                // Without a caller callback the failure goes back through dispatchAction;
                // otherwise it is delivered straight to that callback.
                if (callback == null) {
                    RequestDispatcher.dispatchAction(dispatcher, (Action) this.arg3, null, (Long) this.arg4, failure, 34);
                } else {
                    dispatcher.dispatchRequest(null, failure, callback);
                }
                return unit;
            }
            case 3:
                // Arguments are forwarded unchanged; only the trailing flag differs from case 2.
                RequestDispatcher.dispatchAction((RequestDispatcher) this.arg1, (Action) this.arg2, (ClientCapabilities) this.arg3, (Long) this.arg4,
                        this.arg5, 32);
                return unit;
            case 4: {
                RequestDispatcher dispatcher = (RequestDispatcher) this.arg2;
                RequestImpl request = (RequestImpl) this.arg1;
                // If the request already has a failure, the response is not delivered; the failure
                // is scheduled on the dispatcher instead.
                FailureImpl failure = RequestDispatcher.createRequestFailure(dispatcher, request, 4, 12);
                if (failure != null) {
                    dispatcher.dispatch(request, 110, new RequestAbortAction(dispatcher, request, failure, 3));
                } else {
                    RequestImpl callbackRequest = (RequestImpl) this.arg1;
                    BundleSource source = (BundleSource) this.arg5;
                    ClientCallbackTask callbackTask = new ClientCallbackTask(dispatcher, callbackRequest, (ResponseTask) this.arg4);
                    TaggedLogger log = dispatcher.log;
                    // The source must be an ActionContextImpl; any other type throws
                    // ClassCastException here, before the try block.
                    MessageKey key = ((ActionContextImpl) source).key;
                    try {
                        int level;
                        // Failure results are logged at level 5 and other results at level 4.
                        if (this.arg3 instanceof FailureImpl) {
                            level = 5;
                        } else {
                            level = 4;
                        }
                        if (log != null) {
                            ExtendedLogger logger = log.logger;
                            if (logger.isEnabled(level)) {
                                LogMessage message = logger.warnWith("Callback: %s -> %s: %s -> %s", key, callbackRequest, this.arg3, dispatcher);
                                if (message != null) {
                                    log.withSpan(logger.getTagName(), level, message);
                                } else if (message != null) {
                                    log.logAt(level, message, logger.getTagName());
                                }
                            }
                        }
                        Boolean handled = dispatcher.handleCallback(callbackRequest, source, this.arg3, callbackTask);
                        int ignoredLevel;
                        // An unaccepted callback is logged as ignored at level 4 when
                        // dispatchCallback returned null and at level 5 otherwise.
                        if (handled == null) {
                            ignoredLevel = 4;
                        } else {
                            ignoredLevel = 5;
                        }
                        boolean accepted = kotlin.jvm.internal.Intrinsics.areEqual(handled, Boolean.TRUE);
                        // Without a logger there is nothing left to do, whether or not the
                        // callback was accepted.
                        if (log == null) {
                            return unit;
                        }
                        ExtendedLogger logger = log.logger;
                        if (accepted) {
                            return unit;
                        }
                        if (logger.isEnabled(ignoredLevel)) {
                            LogMessage message = logger.warnWith("Callback ignored: %s -> %s: %s", key, callbackRequest, dispatcher);
                            if (message != null) {
                                log.withSpan(logger.getTagName(), ignoredLevel, message);
                                return unit;
                            }
                            if (message != null) {
                                log.logAt(ignoredLevel, message, logger.getTagName());
                                return unit;
                            }
                        }
                        return unit;
                    } catch (Throwable e) {
                        // A FailureException is passed on as it is and not logged as an error; any
                        // other throwable is logged at level 6 and wrapped by createFailure.
                        boolean isFailure = e instanceof FailureException;
                        if (log != null) {
                            ExtendedLogger logger = log.logger;
                            if (!isFailure && logger.isEnabled(6)) {
                                LogMessage message = logger.errorWith(e, "Dispatch callback raised exception: %s -> %s: %s", key, callbackRequest,
                                        dispatcher);
                                if (message != null) {
                                    log.withSpan(logger.getTagName(), 6, message);
                                } else if (message != null) {
                                    log.logAt(6, message, logger.getTagName());
                                }
                            }
                        }
                        Object exception;
                        if (isFailure) {
                            exception = (FailureException) e;
                        } else {
                            exception = null;
                        }
                        // The callback task is always completed on an exception, so the caller
                        // still receives a failure result.
                        callbackTask.invoke(callbackRequest, source, null, null, null,
                                exception == null
                                        ? RequestDispatcher.createExceptionFailure(dispatcher, callbackRequest, "callback", e, null, null, key, 24)
                                        : exception,
                                Boolean.FALSE);
                    }
                }
                return unit;
            }
            case 5: {
                Condition condition = (Condition) this.arg5;
                try {
                    ((RequestDispatcher) this.arg2).dispatchRequestOptions((RequestHandlerOnRequestOptions) this.arg3, (RequestImpl) this.arg1,
                            (RequestOptionsImpl) this.arg4);
                } finally {
                    // Signalled in finally so a waiting thread wakes even if handleRequest throws.
                    lock.lock();
                    condition.signal();
                    lock.unlock();
                }
                return unit;
            }
            case 6: {
                RequestDispatcher dispatcher = (RequestDispatcher) this.arg1;
                Action action = (Action) this.arg2;
                Handler handler = dispatcher.resolveHandler(action);
                ActionRunner entry = dispatcher.findState(action);
                // A failed action check posts a case-2 dispatcher, arguments in case-2 order, to
                // the action's handler, and reports the request as not sent.
                FailureImpl failure = dispatcher.validateAction(entry, (Action) this.arg2, null, 1, null, null, true);
                boolean sent;
                if (failure != null) {
                    Dispatcher.post(handler, 110, null,
                            new CallbackDispatcher((CallerCallback) this.arg4, dispatcher, (Action) this.arg2, (Long) this.arg3, failure, 2));
                    sent = false;
                } else {
                    ClientConnection connection = dispatcher.getTimers().handle.currentSession();
                    // Captures whether a connection was already open when the task was created,
                    // before it is submitted.
                    boolean connected = connection != null && connection.isConnected();
                    long startTime = System.currentTimeMillis();
                    ClientSession session = dispatcher.getTimers();
                    Long timeout = (Long) this.arg3;
                    ObtainedRequestTask task = new ObtainedRequestTask(startTime, connected, dispatcher, (RequestHandlerOnRequest) this.arg5,
                            (Action) this.arg2, timeout, (CallerCallback) this.arg4);
                    // The replied flag is shared between the reply handler and this request.
                    AtomicBoolean replied = new AtomicBoolean();
                    ReplyHandler replyHandler = new ReplyHandler(replied, task);
                    ClientConnector connector = session.handle;
                    Action entryAction;
                    if (entry != null) {
                        entryAction = entry.action;
                    } else {
                        entryAction = null;
                    }
                    ActionSession actionSession;
                    if (entryAction instanceof ActionSession) {
                        actionSession = (ActionSession) entryAction;
                    } else {
                        actionSession = null;
                    }
                    // A connection is required unless the entry's action is an ActionSession that
                    // says otherwise; a missing entry also counts as required.
                    sent = connector.runWhenReady(actionSession != null ? actionSession.isReady() : true,
                            new ConnectionHandler(replyHandler, session, entry, false, handler, timeout));
                }
                return sent;
            }
            default: {
                String pingId = (String) this.arg3;
                FailureException error = (FailureException) this.arg5;
                PingRequest ping = (PingRequest) this.arg2;
                Pinger pinger = (Pinger) this.arg1;
                MessengerClient client = pinger.client;
                ClientConnection connection = pinger.session;
                // A ping reply that arrives while the connection is busy is dropped and the pinger
                // is reset.
                if (connection.hasPendingRequests()) {
                    ExtendedLogger logger = client.logger;
                    if (logger != null && logger.isEnabled(3)) {
                        LogMessage message = logger.warnWith("Ignoring ping reply, connection is busy: %s -> %s",
                                this.arg4 == null ? error : this.arg4, ping);
                        if (message != null) {
                            logger.withSpan(logger.getTagName(), 3, message);
                        } else if (message != null) {
                            logger.logAt(3, message, logger.getTagName());
                        }
                    }
                    pinger.restart();
                } else if (PingRequest.isCurrent(ping)) {
                    if (!kotlin.jvm.internal.Intrinsics.areEqual(pingId, this.arg4)) {
                        client.logger.logWith(5, "Ignoring ping response with different id: %s != %s -> %s", pingId, this.arg4, ping);
                    } else if (error != null && connection.isConnected()) {
                        connection.reportError(490, 80, "connection invalid: " + pingId + " - " + error, false);
                    } else {
                        // Schedules the next attempt with the attempt number raised by one, e.g.
                        // after attempt 2 the next is 3, with 20000L as the delay.
                        pinger.schedule(ping.sequence + 1, 20000L);
                    }
                }
                return unit;
            }
        }
    }
}
