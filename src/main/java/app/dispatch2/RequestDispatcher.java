package app.dispatch2;
import android.os.Handler;
import android.os.Looper;
import kotlin.Lazy;
import kotlin.Triple;
import kotlin.Pair;
import client.internal.IdentifiedValue;
import client.internal.ProxyCall;
import kotlin.concurrent.LocksKt;
import common.FunctionRunnable;
import client.internal.Named;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.functions.Function1;
import io.renbeza.client.Action;
import io.renbeza.client.Entity;
import io.renbeza.client.Failure;
import io.renbeza.client.FailureException;
import io.renbeza.client.FailureUtil;
import io.renbeza.client.Manager;
import io.renbeza.client.Processed;
import io.renbeza.client.Request;
import io.renbeza.client.RequestHandlerOnRequestOptions;
import io.renbeza.client.RequestState;
import io.renbeza.client.Requests;
import io.renbeza.client.Tier;
import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import runtime.Objects2;
import kotlin.jvm.internal.Ref;
import app.logging.TaggedLogger;
import io.renbeza.client.Descriptor;
import app.transaction2.ClientConnector;
import app.holder.StateHolder;
import pool.ObjectPool;
import kotlin.text.StringsKt;
import client.internal.ServerTime;
import io.renbeza.client.CallerCallback;
import io.renbeza.client.RequestHandler;
import io.renbeza.client.RequestHandlerOnRequest;
import java.util.concurrent.ConcurrentLinkedDeque;
import logging.ExtendedLogger;
import logging2.LogMessage;
import common.ConfigFactory;
import app.dispatch.RequestTask2;
import format.Formatter2;
import io.renbeza.client.FailureHandler;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;
import client.internal.ClientSupport;
import io.renbeza.client.meta.StatsOptions;
import java.util.Iterator;
import app.action.CallbackDispatcher;
import app.dispatch.ClientCallbackTask;
import app.dispatch.RequestTask;
import kotlin.jvm.functions.Function2;
import app.ipc.BundleSource;
import app.ipc.LoggingHandler;
import app.ipc.MessageKey;
import app.ipc.MessengerClient;
import app.ipc.RequestInfo;
import app.context.ActionContextImpl;
import app.transaction.SupportUtils;
import app.transaction2.ClientConnection;
import app.transaction2.ClientSession;
import text.Strings;
import client.internal.DeferredTask;
import client.internal.Disposable;
import keys.DefaultPresets;
import io.renbeza.client.Client;
import io.renbeza.client.ClientOptions;
import io.renbeza.client.Handled;
import io.renbeza.client.Logger;
import io.renbeza.client.MustRemainInBackground;
import io.renbeza.client.ProcessingAction;
import io.renbeza.client.domain.Integrator;
import io.renbeza.client.domain.IntegratorEnvironment;
import java.util.ArrayList;
import java.util.Arrays;
import app.bundle.BundleHelper;
import app.dispatch.TaggedLambda;
import client.internal.LoginRequestFilter;
import factory.ClientFactory;
import keys.PayloadKeys;
import cache.Cache;
import io.renbeza.client.ActionDelegate;
import io.renbeza.client.CapabilitiesUtil;
import io.renbeza.client.ClientCompatibility;
import io.renbeza.client.Privileges;
import io.renbeza.client.RequestOptions;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;

// Base class that routes client requests to their handlers and tracks the state of each request.
/**
 * Abstract base class for request dispatching.
 *
 * Dispatches a request's onRequest handler and caller callback, completes requests and tracks
 * their subscription state. Every callback run in place is recorded in execPhase and in the
 * handler's exec stats.
 *
 * Base for request managers. handleFailure is final, so the failure routing below is shared by all
 * subclasses.
 *
 * Subclasses supply the action runner, the action class, the timer session source, the dispatch
 * limit and per-class action configs.
 */
public abstract class RequestDispatcher<A extends Action<?>> implements Manager<A>, Named, LogSink {
    /**
     * Template for storing requests.
     */
    public final RequestView store;
    /**
     * Client that owns the view. Its client manager supplies the registry, the background counter,
     * the tracked activity, the SDK descriptor and the integrator that the methods below use.
     */
    public final RenbezaClient client;
    /**
     * State holder built on a ClientContext for this client. resumeActivity reads the app task
     * list and the secondary logger from it.
     */
    public final StateHolder config;
    // Logging
    public final TaggedLogger log;
    /**
     * Lock holder taken from the view. The synchronized blocks below use its lock, its value or
     * getValue() as monitor, and Formatter2.runLocked and withLock receive the holder itself.
     */
    public final IdentifiedValue dispatcher;
    public final String label;
    /**
     * Per-class ActionConfig cache keyed by a Pair of action class and session flag. getHandlerFor
     * fills it on demand.
     */
    public final ConcurrentHashMap cache;
    /**
     * Timer session created lazily and returned by getTimers. disposeRequests checks isInitialized
     * first, so disposal never builds the session just to disconnect it.
     */
    public final Lazy limiter;

    public RequestDispatcher(RequestView manager) {
        // Name, owner and lock holder are copied out of the view, so later code reads them
        // directly.
        this.store = manager;
        this.label = manager.name;
        this.client = manager.owner;
        this.dispatcher = manager.lockHolder;
        // Every line this dispatcher logs through log carries its label as tag.
        this.log = client.getLog().withTag(this.label);
        this.config = new StateHolder(new ClientContext(this.client));
        ProxyCall initializer = new ProxyCall(13, this);
        // The session is built on the first call to getTimers, not here in the constructor.
        this.limiter = kotlin.LazyKt.lazy(initializer);
        ConcurrentHashMap map = new ConcurrentHashMap<>(8, 1.0F);
        this.cache = map;
    }

    public static Pair putRequest(RequestDispatcher requestDispatcher, PendingRequest requestInfo, Function3 sampleFunction, Long l, int i) {
        // Default-argument bridge: bit 2 of i drops the completion and bit 4 drops the delay.
        // updateState passes 8, which clears neither bit, so both arrive as given.
        Function3 function1 = (i & 2) != 0 ? null : sampleFunction;
        Long l2 = (i & 4) != 0 ? null : l;
        // Snapshots are keyed by request name in the view's processed map, a LinkedHashMap.
        // storeRequest relies on its insertion order when it trims the oldest entry.
        AbstractMap linkedTable = (LinkedHashMap) requestDispatcher.store.store.processed;
        ClientRegistry registry = requestDispatcher.client.getClientManager().registry;
        PendingRequest newInfo = null;
        // A final snapshot of a transactional request is removed instead of stored, and whatever
        // was stored under that name becomes oldInfo. The new snapshot is still returned as the
        // first element even though it is not in the map. Any other snapshot replaces the entry
        // with the same name.
        PendingRequest oldInfo = requestInfo.state.getFinal() && requestInfo.origin.transactional
                ? (PendingRequest) linkedTable.remove(requestInfo.requestName)
                : (PendingRequest) linkedTable.put(requestInfo.requestName, requestInfo);
        // The displaced snapshot is disposed: its result is cleared, its scheduled main-thread
        // task is removed and its completion is released from the registry. Each field is nulled
        // before it is released.
        if (oldInfo != null) {
            oldInfo.disposed = true;
            oldInfo.result = null;
            DeferredTask listener = oldInfo.listener;
            if (listener != null) {
                oldInfo.listener = null;
                ((TrackedHandler) MainThread.handlerHolder.getValue()).removeCallbacksAndMessages(listener);
            }
            Function3 callback = oldInfo.completion;
            if (callback != null) {
                oldInfo.completion = null;
                registry.release(callback, false);
            }
        }
        if (function1 != null) {
            requestInfo.completion = function1;
            // The new completion is tried once at once with the registry's current value. A true
            // answer means it is already done, so it is released and no listener is kept.
            if (((Boolean) function1.invoke(registry.current(), Boolean.FALSE, Boolean.TRUE)).booleanValue()) {
                registry.release(function1, false);
                requestInfo.listener = null;
            } else {
                // Otherwise the completion waits in the registry's pending list and a main-thread
                // task named rt:<requestName> is scheduled after the given delay. The returned
                // DeferredTask is kept as the listener, so a later replacement of this snapshot
                // can remove it.
                registry.pending.add(function1);
                MainThread instance = MainThread.instance;
                requestInfo.listener = MainThread.schedule(l2, null, "rt:" + requestInfo.requestName, new TaggedLambda(requestInfo, registry, 3));
            }
        }
        // newInfo is never assigned, so the second element is either the displaced snapshot or
        // null.
        return new Pair(requestInfo, oldInfo != null ? oldInfo : newInfo);
    }

    @Override
    public final Processed processed(String str) {
        // These lookups and lists are answered by the view; the dispatcher adds nothing to them.
        return this.store.processed(str);
    }

    @Override
    public final Request requested(String str) {
        return this.store.requested(str);
    }

    @Override
    public final List processed() {
        return this.store.processed();
    }

    @Override
    public final List requested() {
        return this.store.requested();
    }

    public static PendingRequest updateState(RequestDispatcher requestDispatcher, RequestImpl activeRequest, RequestState requestState, Object obj, Function3 sampleFunction, Long l, int i) {
        // Default-argument bridge: bit 4 drops the stored result, bit 8 the completion and bit 16
        // the delay. storeRequest passes 4, which stores no result. complete passes 24, which
        // keeps the result but drops the completion and the delay.
        Object obj2 = (i & 4) != 0 ? null : obj;
        Function3 sampleFunction2 = (i & 8) != 0 ? null : sampleFunction;
        Long l2 = (i & 16) != 0 ? null : l;
        // A final state is sticky. Once it is reached, the state, the background counter and the
        // duration are left alone, but a fresh snapshot is still stored below.
        if (!activeRequest.state.getFinal()) {
            activeRequest.state = requestState;
            // The registry's backgroundCount rises when a background-blocked request enters
            // PROCESSING. It falls, clamped at zero, when such a request ends in a final state
            // other than NOT_PROCESSED.
            if (activeRequest.isBackgroundBlocked(true)) {
                if (requestState == RequestState.PROCESSING) {
                    requestDispatcher.client.getClientManager().registry.backgroundCount++;
                } else if (requestState.getFinal() && requestState != RequestState.NOT_PROCESSED) {
                    ClientRegistry holder = requestDispatcher.client.getClientManager().registry;
                    int n = holder.backgroundCount - 1;
                    if (n < 0) {
                        n = 0;
                    }
                    holder.backgroundCount = n;
                }
            }
            // The duration is set once, on the first complete state, as now minus the processed
            // time. For example, processed at 1000 and completed at 1750 gives 750. Without a
            // processed time it stays null.
            if (requestState.getComplete() && activeRequest.duration == null) {
                Number processed = activeRequest.getProcessed();
                if (processed != null) {
                    activeRequest.duration = System.currentTimeMillis() - processed.longValue();
                }
            }
        }
        RequestImpl active = activeRequest;
        // The snapshot copies the request's current fields plus the result. Mask 8 leaves bits 2
        // and 4 clear, so the completion and the delay go through to putRequest.
        Pair pair = putRequest(requestDispatcher, new PendingRequest(active.info, active.requestCode, active.callbackCode, active.state, active.duration, active.clientOptions, obj2, active.waitPhase, active.execPhase, active.finishPhase), sampleFunction2, l2, 8);
        PendingRequest first = (PendingRequest) pair.getFirst();
        PendingRequest second = (PendingRequest) pair.getSecond();
        RequestState state;
        // Returns at once unless the new snapshot is final or COMPLETED, so onFinish can only run
        // on the step into such a state.
        if ((first == null || (state = first.state) == null || !state.getFinal())
                && (first != null ? first.state : null) != RequestState.COMPLETED) {
            return first;
        }
        // If the displaced snapshot was already final, that step happened earlier and onFinish is
        // not run again.
        if (second != null) {
            RequestState previousState = second.state;
            if (previousState != null && previousState.getFinal()) {
                return first;
            }
        }
        if ((second != null ? second.state : null) != RequestState.COMPLETED) {
            // Lock level 2 is applied to the options only when optionsResolved is set.
            if (active.optionsResolved) {
                active.getOptions().setLockLevel(2, false);
            }
            // onFinish receives the live request, not the snapshot. Anything it throws is logged
            // at level 5 and swallowed, so the snapshot is returned either way.
            Function1 callback = active.clientOptions.onFinish;
            TaggedLogger log = requestDispatcher.log;
            if (callback != null) {
                try {
                    callback.invoke(active);
                    return first;
                } catch (Throwable invoke) {
                    if (log != null) {
                        log.logFull(5, invoke, "__cac53ae6dd7656b70bb0a132c5db0a33f47942d890a36d3b3a6ba73d6a617711__%s",
                                invoke.toString());
                    }
                    return first;
                }
            }
        }
        return first;
    }

    public static ClientCapabilities defaultScheduler(RequestDispatcher requestDispatcher) {
        // Returns the connector's current session as capabilities. Callers such as validateAction
        // and updateSubscriptionState's helpers handle a null result.
        requestDispatcher.client.getClientManager();
        ObjectPool pool = ClientConnector.pool;
        return SupportUtils.currentSession();
    }

    public static void dispatchAction(RequestDispatcher requestDispatcher, Action action, ClientCapabilities capabilitiesSource, Long l, Object obj, int i) {
        // Bit 2 of i drops the capabilities and bit 32 turns isFinal on, so the final callback
        // follows the failure delivery.
        requestDispatcher.dispatch(action, (i & 2) != 0 ? null : capabilitiesSource, l, obj, (i & 32) != 0);
    }

    public static void dispatchRequest(RequestDispatcher requestDispatcher, Request request, Object obj, Object obj2, boolean z, Integer num, boolean z2, int i) {
        // Default-argument bridge to handleFailure. Bit 2 drops the data, bit 16 drops degrade,
        // bit 32 sets suppressException and bit 64 forces quiet to false. Mask 98 (64 + 32 + 2),
        // used by the exception paths, gives no data, suppression on, quiet off, and keeps degrade
        // as the callback id.
        requestDispatcher.handleFailure(request, (i & 2) != 0 ? null : obj, obj2, z, (i & 16) != 0 ? null : num, (i & 32) != 0, (i & 64) != 0 ? false : z2);
    }

    public static FailureImpl createExceptionFailure(RequestDispatcher requestDispatcher, RequestImpl activeRequest, String name, Throwable throwable, Integer code, Object obj, MessageKey descriptor, int i) {
        Throwable cause = throwable;
        MessageKey descriptor1 = null;
        // Bit 8 drops the code, bit 16 the data and bit 32 the descriptor. Mask 48, used by every
        // caller here, keeps the code but drops the data and the descriptor.
        Integer code1 = (i & 8) != 0 ? null : code;
        Object obj2 = (i & 16) != 0 ? null : obj;
        if ((i & 32) == 0) {
            descriptor1 = descriptor;
        }
        String message = throwable.getMessage();
        // Exceptions about the calling thread get their own failure code.
        int failureCode = 310;
        // The markers are matched case-sensitively anywhere in the message, and a null or blank
        // message keeps 310. For example, a message containing on the main thread gives 315.
        if (message != null && !StringsKt.isBlank(message)) {
            String[] markers = {"on the main thread", "from main thread", "original thread"};
            for (int index = 0; index < 3; index++) {
                if (StringsKt.contains(message, markers[index], false)) {
                    failureCode = 315;
                    break;
                }
            }
        }
        // With a code, the detail reads <formatted code> = <throwable>, or <formatted code> =
        // <descriptor> - <throwable> when a descriptor is given. Without a code it is the
        // descriptor form or the throwable alone.
        Object detail = code1 != null
                ? CallbackIdFormatter.formatter.format(code1, true) + " = "
                + String.valueOf(descriptor1 == null ? (Object) cause : (Object) (descriptor1 + " - " + throwable))
                : descriptor1 != null ? descriptor1 + " - " + throwable : cause;
        // The category follows the code: 990 for the general 310 and 131 for the thread-related
        // 315.
        int category = failureCode == 310 ? 990 : 131;
        Tier tier = Tier.LOCAL;
        String text = Entity.POS + " " + name + " raised exception: " + detail;
        // The failure passes through createFailure, so it also gets the request info, the request
        // code and the code as callback id.
        return requestDispatcher.createFailure(new FailureImpl(null, null, null, failureCode, Integer.valueOf(category), 80, tier, text, throwable, 2319), activeRequest, obj2, code1);
    }

    public static FailureImpl createRequestFailure(RequestDispatcher requestDispatcher, Request request, int i, int i2) {
        // Bit 2 of i2 forces the check kind to 2, and checkRequest then runs with no argument
        // value or key.
        if ((i2 & 2) != 0) {
            i = 2;
        }
        int i3 = i;
        int i4 = i3;
        return requestDispatcher.checkRequest(request, i4, null, null);
    }

    public static FailureImpl createFailureDefault(RequestDispatcher requestDispatcher, Object obj, RequestImpl activeRequest, Object obj2, int i) {
        // Bit 2 drops the request and bit 4 the data, and the callback id is always null. Mask 14
        // gives a bare failure, while mask 8 keeps both the request and the data.
        RequestImpl active = (i & 2) != 0 ? null : activeRequest;
        Object obj3 = (i & 4) != 0 ? null : obj2;
        return requestDispatcher.createFailure(obj, active, obj3, null);
    }

    /**
     * Runs task on the request's handler as callback code (no code leaves the thread name as it
     * is): in place when already on that handler, otherwise posted to it.
     */
    public final void dispatch(Request request, Integer code, Function0 task) {
        if (code != null) {
            dispatch(request, code.intValue(), task);
            return;
        }
        // Only a RequestImpl carries dispatch context; any other request is run with none.
        RequestImpl active = request instanceof RequestImpl ? (RequestImpl) request : null;
        Handler handler = getHandler(request);
        // Without a code the task keeps the current thread's dispatch context.
        if (Dispatcher.runOnHandler(handler, null, active, task) != null) {
            handler.post(new FunctionRunnable(task));
        }
    }

    public final void dispatch(Request request, int code, Function0 task) {
        // With a code, the handler, the code and the request go to Dispatcher.dispatchOn, which
        // chooses between running in place and posting.
        Dispatcher.dispatchOn(getHandler(request), code, request instanceof RequestImpl ? (RequestImpl) request : null, task);
    }

    /**
     * Delivers a failure that came before any request was made (a refused check or admission) to
     * the action itself: its onFailure runs with no request, as callback 110 on the action's
     * handler (DispatchTask); with isFinal the final callback (dispatchFinal) follows.
     */
    public final void dispatch(Action action, ClientCapabilities capabilities, Long requestCode, Object result, boolean isFinal) {
        // The failure carries callback id 110 and has no request, request code or data.
        FailureImpl failure = createFailure(result, null, null, 110);
        Handler handler = resolveHandler(action);
        AsyncHandler asyncHandler = handler instanceof AsyncHandler ? (AsyncHandler) handler : null;
        // The DispatchTask is told whether the caller is off the handler's looper. It also gets
        // the AsyncHandler when there is one and the default callback name.
        Dispatcher.post(handler, 110, null, new DispatchTask(action, null, !Dispatcher.isOnLooper(handler), asyncHandler,
                CallbackIdFormatter.defaultFormat(), this, failure, 0));
        // dispatchFinal is called right after the post call, with the same failure and request
        // code.
        if (isFinal) {
            dispatchFinal(requestCode, action, failure);
        }
    }

    public final Handler getHandler(Request request) {
        Handler handler2;
        Action action = null;
        RequestImpl active2 = request instanceof RequestImpl ? (RequestImpl) request : null;
        // The resolved handler is cached on an RequestImpl. Other requests resolve with a null
        // action on every call.
        if (active2 != null && (handler2 = active2.handler) != null) {
            return handler2;
        }
        // A plain Request has no config, so resolveHandler gets a null action and falls back to
        // the client's handler.
        Handler handler26 = this.resolveHandler(active2 == null ? action : active2.config.action);
        if (active2 != null) {
            active2.handler = handler26;
        }
        return handler26;
    }

    public final Request request(Action callback, Long l, Boolean bool, RequestHandlerOnRequestOptions options) {
        // The action is cast to AwaitableAction up front. The wait tasks and the lock taken after
        // dispatch both come from it.
        AwaitableAction action = (AwaitableAction) (Object) callback;
        Handler handler = this.resolveHandler(callback);
        int queued = 0;
        // A non-null bool asks for a result, so a blocking wait is tried first. With bool null
        // only the plain dispatch below runs, and the method returns null.
        boolean wantsResult = bool != null;
        int handled;
        if (wantsResult) {
            BlockingWaitTask task = new BlockingWaitTask(handler, action, this, action, l);
            Boolean ran;
            // Already on the main thread: run the task directly.
            if (Objects2.equal(Looper.getMainLooper(), Looper.myLooper())) {
                try {
                    task.invoke();
                    ran = Boolean.TRUE;
                } catch (Exception e) {
                    ran = null;
                }
            } else {
                ran = null;
            }
            // handled becomes 1 only when the direct run finished. That skips every later step and
            // the method returns null.
            handled = (ran != null ? ran.booleanValue() : false) ? 1 : 0;
        } else {
            handled = 0;
        }
        if (handled == 0) {
            if (wantsResult) {
                TrackedHandler tracked = handler instanceof TrackedHandler ? (TrackedHandler) handler : null;
                // A handler that is not a TrackedHandler counts as not disposed.
                if (tracked != null ? !tracked.getDisposed() : true) {
                    ThreadLocal current = Dispatcher.current;
                    // A null result from runOn sets queued, which skips the dispatch below and
                    // ends the method with null.
                    if (Dispatcher.runOn(handler, null, null, new BlockingWaitTask(action, handler, this, action, l)) == null) {
                        queued = 1;
                    }
                }
            }
            if (queued == 0) {
                String threadName = Thread.currentThread().getName();
                long currentTimeMillis = System.currentTimeMillis();
                Ref.ObjectRef reference = new Ref.ObjectRef();
                // The TimeoutRequestHandler gets the reference, the start time and the thread
                // name. When dispatch succeeds and a result is wanted, RequestTask runs under the
                // action's lock, and the request then held in the reference is returned.
                if (dispatchOnRequest(callback, l, new TimeoutRequestHandler(reference, wantsResult, action, options, bool, currentTimeMillis, this, threadName), null) && wantsResult) {
                    ClientSupport.withLock(action.getLock$renbeza_client_release(), new RequestTask(this, action, threadName, 2));
                    return (Request) reference.element;
                }
            }
        }
        return null;
    }

    public final void scheduleRetry(FailureImpl errorInfo, boolean z, long j) {
        // Records the failure in a RateTracker for its primary key. For local-tier failures and
        // code 430 it may add 200 to the failure's attempts before enforceQuarantine runs. z only
        // matters for code 410.
        QuarantineManager cache2 = QuarantineManager.INSTANCE;
        ClientCapabilities source = defaultScheduler(this);
        Long window = 30L;
        Long shortSpan = 10000L;
        Long longSpan = 20000L;
        Integer quickRetryCount = 5;
        Integer failedCount = 0;
        Long zero = 0L;
        TraceRef detail = errorInfo.codes;
        TierKey primaryTerminal = detail.primary;
        // The record time j is stored on every call, before the tier check can return early.
        QuarantineManager.recordedAt = j;
        ConcurrentHashMap concurrentTable = QuarantineManager.failureCounts;
        Object obj = concurrentTable.get(primaryTerminal);
        // Trackers are shared per primary key. putIfAbsent makes a racing caller adopt the tracker
        // that won instead of its own.
        if (obj == null) {
            obj = new RateTracker(j, primaryTerminal);
            Object existing = concurrentTable.putIfAbsent(primaryTerminal, obj);
            if (existing != null) {
                obj = existing;
            }
        }
        RateTracker tracker = (RateTracker) obj;
        TierKey key = detail.secondary;
        long currentTimeMillis = System.currentTimeMillis();
        // Under the tracker lock, the current time is added to the bucket for the secondary key
        // and to the tracker's overall timestamps, the last time is updated and the pending count
        // rises.
        synchronized (tracker.lock) {
            LinkedHashMap linkedHashMap = tracker.buckets;
            Object bucket = linkedHashMap.get(key);
            if (bucket == null) {
                LinkedList list = new LinkedList<>();
                linkedHashMap.put(key, list);
                bucket = list;
            }
            RateTracker.addTimestamp(currentTimeMillis, (LinkedList) bucket, 8);
            RateTracker.addTimestamp(currentTimeMillis, tracker.timestamps, 32);
            tracker.lastTime = currentTimeMillis;
            tracker.pendingCount++;
        }
        // Failures from a non-local tier stop here, without quarantine, unless their primary code
        // is 430.
        if (!primaryTerminal.tier.getLocal() && primaryTerminal.code != 430) {
            return;
        }
        // At 200 attempts or more the burst check is skipped. Since the bonus is 200, a failure
        // that starts below 200 gets it at most once here.
        if (errorInfo.attempts < 200) {
            int type = primaryTerminal.code;
            Triple limits;
            // Each code picks a (window, minimum span, maximum count) triple. Codes 10 and 200 use
            // (30, 30000, 1), 120 uses (30, 20000, 3), 310 and 315 use (15, 10000, 5), 320 and 330
            // use (5, 10000, 10), and 430 uses (3, 12000, 5). Codes without a rule get zeros,
            // which skip the burst check.
            if (type == 10 || type == 200) {
                limits = new Triple(window, 30000L, 1);
            } else if (type == 120) {
                limits = new Triple(window, longSpan, 3);
            } else if (type == 310 || type == 315) {
                limits = new Triple(15L, shortSpan, quickRetryCount);
            } else if (type == 320 || type == 330) {
                limits = new Triple(5L, shortSpan, 10);
            } else if (type == 410) {
                Failure localFailure = FailureUtil.rootCause(errorInfo);
                boolean remoteCode65 = false;
                // Code 410 is only tracked when z is false and the root cause came from a
                // non-local tier with detailed code 65, using (10, 20000, 4).
                if (!z && localFailure != null) {
                    Tier localTier = localFailure.getOrigin();
                    if (localTier != null && !localTier.getLocal()) {
                        Integer localDetailedCode = localFailure.getDetailedCode();
                        remoteCode65 = localDetailedCode != null && localDetailedCode.intValue() == 65;
                    }
                }
                limits = remoteCode65 ? new Triple(10L, longSpan, 4) : new Triple(zero, zero, failedCount);
            } else if (type == 430) {
                limits = new Triple(Long.valueOf(3L), Long.valueOf(12000L), quickRetryCount);
            } else {
                limits = new Triple(zero, zero, failedCount);
            }
            long windowLength = ((Number) limits.getFirst()).longValue();
            long minSpan = ((Number) limits.getSecond()).longValue();
            int maxCount = ((Number) limits.getThird()).intValue();
            // Raise the priority when failures of this kind come in a burst.
            if (windowLength > 0L) {
                TimeUnit localUnit = TimeUnit.MINUTES;
                // The snapshot covers the window. More than maxCount failures over a span shorter
                // than minSpan add 200. For example, for code 310, six failures spread over 8000
                // ms exceed 5 and stay under 10000, so attempts grows by 200.
                Triple snapshot = tracker.snapshot(windowLength);
                long span = ((Number) snapshot.getSecond()).longValue();
                int bonus = ((Number) snapshot.getThird()).intValue() > maxCount && span < minSpan ? 200 : 0;
                errorInfo.attempts += bonus;
            }
        }
        // Quarantine is enforced with the current session whether or not a bonus was added.
        QuarantineManager.enforceQuarantine(errorInfo, source);
    }

    public final void dispatchSafely(RequestImpl activeRequest, RequestCallback callbackCallback, Function0 function0) {
        // Runs the work and turns any throwable into a failure delivery instead of letting it
        // escape to the caller.
        try {
            function0.invoke();
            return;
        } catch (Throwable throwable) {
            Integer code;
            // The callback id comes from the callback wrapper when there is one, otherwise from
            // the dispatcher's current callback.
            if (callbackCallback != null) {
                code = callbackCallback.responseCode;
            } else {
                ThreadLocal current = Dispatcher.current;
                code = Dispatcher.currentCallback();
            }
            String valueFor2 = CallbackIdFormatter.formatter.format(code, true);
            // An id that has no formatted name is reported as callback.
            String str = valueFor2 == null ? "callback" : valueFor2;
            Object[] objArr = new Object[3];
            objArr[0] = str;
            objArr[1] = activeRequest;
            objArr[2] = this;
            this.log.logFull(6, throwable, "Dispatch %s raised exception: %s -> %s", objArr);
            // A FailureException is passed on as it is. Anything else is wrapped by
            // createExceptionFailure with the callback id and no data.
            Object failureException = throwable instanceof FailureException ? (FailureException) throwable : null;
            Object createExceptionFailure = failureException == null
                    ? createExceptionFailure(this, activeRequest, str, throwable, code, null, null, 48)
                    : failureException;
            // A callback wrapper reports the failure itself. Without one, the failure goes to
            // handleFailure through mask 98, with suppression on.
            if (callbackCallback != null) {
                callbackCallback.failWithError(activeRequest, createExceptionFailure);
            } else {
                dispatchRequest(this, activeRequest, null, createExceptionFailure, false, code, false, 98);
            }
            return;
        }
    }

    public final void dispatchRequest(RequestImpl activeRequest, Object arrivalInfo, CallerCallback callback) {
        // Runs the request's onRequest handler and then the caller callback. Before that,
        // arrivalInfo, when present, is turned into the failure outcome handed to the caller
        // callback. code tracks the stage, 300 for onRequest and 10 for the caller callback, so an
        // escaping throwable is reported under the stage that raised it.
        ThreadLocal current = Dispatcher.currentRequest;
        int code = 300;
        Integer requestCode = 300;
        FailureImpl outcome;
        // A non-null arrivalInfo becomes a bare failure and is counted by scheduleRetry at once.
        // The retry flag comes from the request's descriptor, and a null request counts as no
        // retry.
        if (arrivalInfo == null) {
            outcome = null;
        } else {
            outcome = createFailureDefault(this, arrivalInfo, null, null, 14);
            ActionRunner config;
            boolean immediate;
            if (activeRequest != null && (config = activeRequest.config) != null && config.descriptor.retry.value) {
                immediate = true;
            } else {
                immediate = false;
            }
            scheduleRetry(outcome, immediate, System.currentTimeMillis());
        }
        TaggedLogger log = this.log;
        Throwable failure;
        // Throwables from either stage are collected in failed, which logs them and routes them to
        // handleFailure. The handled block ends the onRequest stage.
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
                                LogMessage message = logger.warnWith("Request obtained: %s -> %s", activeRequest, this);
                                if (message != null) {
                                    log.withSpan(logger.getTagName(), 4, message);
                                } else if (message != null) {
                                    log.logAt(4, message, logger.getTagName());
                                }
                            }
                        }
                        code = 300;
                        // Without an onRequest callback for this request, the method goes straight
                        // to the caller callback.
                        RequestHandlerOnRequest requestCallback = (RequestHandlerOnRequest) client.findCallback(activeRequest,
                                RequestHandlerOnRequest.class);
                        if (requestCallback != null) {
                            String callbackName = CallbackIdFormatter.formatter.nameOf(requestCode, true);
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
                                // The thread name joins the id and the request info, for example
                                // 300-<info>. The handler name gets a trailing ! when the call
                                // comes from off its looper.
                                String threadName = "300-" + activeRequest.info;
                                String name;
                                if (asyncHandler == null || (name = asyncHandler.getName()) == null) {
                                    name = "renbeza-thread";
                                }
                                String suffixedName = name.concat(!onThread ? "!" : "");
                                dispatchLog = log;
                                // The RequestExecTask gets the off-looper flag, the handler, the
                                // callback name and the callback. The in-place recording below
                                // does not run on this path.
                                Formatter2.runNamed(threadName, suffixedName, new RequestExecTask(activeRequest, activeRequest,
                                        backgroundThread, asyncHandler, callbackName, requestCallback, activeRequest, 1));
                                break handled;
                            }
                            // In place, a disposed request only gets a level-5 log line, and
                            // onRequest is skipped.
                            if (activeRequest.getDisposed()) {
                                TaggedLogger activeLog = Dispatcher.getActiveLogger();
                                if (activeLog != null) {
                                    ExtendedLogger logger = activeLog.logger;
                                    if (logger.isEnabled(5)) {
                                        String reason = "!dispatch: " + callbackName + " ~ " + activeRequest;
                                        LogMessage message = logger.errorWith(new IllegalStateException(reason),
                                                "Cannot dispatch, disposed: %s ~ %s", callbackName, activeRequest);
                                        if (message != null) {
                                            activeLog.withSpan(logger.getTagName(), 5, message);
                                        } else if (message != null) {
                                            activeLog.logAt(5, message, logger.getTagName());
                                        }
                                    }
                                }
                            } else {
                                // The id stays in the request's callbacks deque while onRequest
                                // runs and is removed after it.
                                if (callbacks != null) {
                                    callbacks.add(requestCode);
                                }
                                long startTime = System.currentTimeMillis();
                                Throwable original;
                                boolean suppressed;
                                executed: {
                                    try {
                                        // A throwable from onRequest is not rethrown here. It is
                                        // parked in the dispatcher's pending state with a false
                                        // flag, so the CallbackRecord can be written first, and
                                        // raiseSuppressed then receives the stored pair.
                                        requestCallback.onRequest(activeRequest);
                                    } catch (Throwable error) {
                                        try {
                                            ThreadLocal currentState = Dispatcher.currentRequest;
                                            Boolean notSuppressed = Boolean.FALSE;
                                            Dispatcher.putPendingState(new Pair(error, notSuppressed));
                                        } catch (Throwable inner) {
                                            code = 300;
                                            ThreadLocal currentState = Dispatcher.currentRequest;
                                            Pair state = Dispatcher.takePendingState();
                                            Throwable innerOriginal = (Throwable) state.getFirst();
                                            boolean innerSuppressed = (Boolean) state.getSecond();
                                            Boolean resumed = Dispatcher.isClientResumed();
                                            CallbackRecord record = new CallbackRecord(300, startTime, "exec", resumed,
                                                    backgroundThread, innerOriginal);
                                            activeRequest.execPhase.add(record);
                                            activeRequest.callbacks.remove(requestCode);
                                            asyncHandler.getExecStats().add(record);
                                            Dispatcher.raiseSuppressed(300, innerOriginal, innerSuppressed);
                                            throw inner;
                                        }
                                        code = 300;
                                        Pair state = Dispatcher.takePendingState();
                                        original = (Throwable) state.getFirst();
                                        suppressed = (Boolean) state.getSecond();
                                        Boolean resumed = Dispatcher.isClientResumed();
                                        CallbackRecord record = new CallbackRecord(300, startTime, "exec", resumed,
                                                backgroundThread, original);
                                        activeRequest.execPhase.add(record);
                                        activeRequest.callbacks.remove(requestCode);
                                        asyncHandler.getExecStats().add(record);
                                        break executed;
                                    }
                                    // The normal path also reads the pending state back, so every
                                    // path writes the 300 record in the same way.
                                    Pair state = Dispatcher.takePendingState();
                                    original = (Throwable) state.getFirst();
                                    suppressed = (Boolean) state.getSecond();
                                    Boolean resumed = Dispatcher.isClientResumed();
                                    CallbackRecord record = new CallbackRecord(300, startTime, "exec", resumed,
                                            backgroundThread, original);
                                    activeRequest.execPhase.add(record);
                                    callbacks.remove(requestCode);
                                    asyncHandler.getExecStats().add(record);
                                }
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
                // From here the stage is the caller callback, id 10. A null request ends the
                // method here, after its arrivalInfo was already counted above.
                code = activeRequest != null ? 10 : 110;
                ThreadLocal currentRef = Dispatcher.currentRequest;
                if (activeRequest == null) {
                    return;
                }
                ConfigFactory factory = CallbackIdFormatter.formatter;
                Integer callbackCode = code;
                String callbackName = CallbackIdFormatter.formatter.nameOf(callbackCode, true);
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
                    // A disposed request gets a level-5 log line and no caller callback.
                    if (activeRequest.getDisposed()) {
                        TaggedLogger activeLog = Dispatcher.getActiveLogger();
                        if (activeLog == null || !activeLog.logger.isEnabled(5)) {
                            return;
                        }
                        String reason = "!dispatch: " + callbackName + " ~ " + activeRequest;
                        IllegalStateException cause = new IllegalStateException(reason);
                        Object[] args = {callbackName, activeRequest};
                        LogMessage message = activeLog.logger.errorWith(cause, "Cannot dispatch, disposed: %s ~ %s", args);
                        if (message != null) {
                            activeLog.withSpan(activeLog.logger.getTagName(), 5, message);
                            return;
                        }
                        if (message == null) {
                            return;
                        }
                        activeLog.logAt(5, message, activeLog.logger.getTagName());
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
                        // The caller callback receives the request and the outcome, which is null
                        // when no arrivalInfo was given.
                        callback.invoke(activeRequest, outcome);
                    } catch (Throwable error) {
                        log = dispatchLog;
                        try {
                            ThreadLocal currentState = Dispatcher.currentRequest;
                            Boolean notSuppressed = Boolean.FALSE;
                            Dispatcher.putPendingState(new Pair(error, notSuppressed));
                        } catch (Throwable inner) {
                            log = dispatchLog;
                            ThreadLocal currentState = Dispatcher.currentRequest;
                            Pair state = Dispatcher.takePendingState();
                            Throwable innerOriginal = (Throwable) state.getFirst();
                            boolean innerSuppressed = (Boolean) state.getSecond();
                            Boolean resumed = Dispatcher.isClientResumed();
                            CallbackRecord record = new CallbackRecord(code, startTime, "exec", resumed, backgroundThread,
                                    innerOriginal);
                            activeRequest.execPhase.add(record);
                            activeRequest.callbacks.remove(Integer.valueOf(code));
                            asyncHandler.getExecStats().add(record);
                            Dispatcher.raiseSuppressed(code, innerOriginal, innerSuppressed);
                            throw inner;
                        }
                        Pair state = Dispatcher.takePendingState();
                        original = (Throwable) state.getFirst();
                        suppressed = (Boolean) state.getSecond();
                        Boolean resumed = Dispatcher.isClientResumed();
                        CallbackRecord record = new CallbackRecord(code, startTime, "exec", resumed, backgroundThread, original);
                        activeRequest.execPhase.add(record);
                        activeRequest.callbacks.remove(Integer.valueOf(code));
                        asyncHandler.getExecStats().add(record);
                        Dispatcher.raiseSuppressed(code, original, suppressed);
                        return;
                    }
                    Pair state = Dispatcher.takePendingState();
                    original = (Throwable) state.getFirst();
                    suppressed = (Boolean) state.getSecond();
                    Boolean resumed = Dispatcher.isClientResumed();
                    CallbackRecord record = new CallbackRecord(code, startTime, "exec", resumed, backgroundThread, original);
                    activeRequest.execPhase.add(record);
                    activeRequest.callbacks.remove(Integer.valueOf(code));
                    asyncHandler.getExecStats().add(record);
                    Dispatcher.raiseSuppressed(code, original, suppressed);
                    return;
                }
                // Otherwise the callback goes to a named thread, for example 10-<info>, with the
                // outcome carried in the CallbackRunnable.
                String threadName = code + "-" + activeRequest.info;
                String name;
                if (asyncHandler == null || (name = asyncHandler.getName()) == null) {
                    name = "renbeza-thread";
                }
                Formatter2.runNamed(threadName, name.concat(!onThread ? "!" : ""), new CallbackRunnable(activeRequest,
                        activeRequest, code, backgroundThread, asyncHandler, callbackName, callback, activeRequest, outcome, 0));
                return;
            } catch (Throwable error) {
                failure = error;
            }
        }
        // Every throwable collected above is logged at level 6 and sent to handleFailure as a
        // failure for the stage in code, through mask 98, so suppression is on.
        log.logFull(6, failure, "Dispatch request raised exception: %s -> %s", activeRequest, this);
        Object exOrNull;
        if (failure instanceof FailureException) {
            exOrNull = (FailureException) failure;
        } else {
            exOrNull = null;
        }
        // Example: onRequest throws an IllegalStateException while code is still 300, so a new
        // failure is created with callback id 300 and no data or descriptor.
        dispatchRequest(this, activeRequest, null, exOrNull == null
                        ? createExceptionFailure(this, activeRequest, "request", failure, Integer.valueOf(code), null, null, 48)
                        : exOrNull, false,
                code, false, 98);
    }

    public final void completeRequest(RequestImpl activeRequest, Object requestResult, Object failureInfo, Object extraInfo, boolean forceRefresh) {
        // Nothing is delivered for a disposed request.
        if (activeRequest.getDisposed()) return;
        Function0 resultTask;

        // A SUCCEEDED request gets the success action under callback id 100. Every other state
        // goes through ResultCompletion under 110, with the failure and extra info.
        if (activeRequest.state == RequestState.SUCCEEDED) {
            resultTask = new SucceededAction(this, activeRequest, requestResult, forceRefresh, 2);

            int on = 100;
            this.dispatch(activeRequest, on, resultTask);
        } else {
            resultTask = new ResultCompletion(requestResult, this, activeRequest, failureInfo, extraInfo, forceRefresh);

            int on = 110;
            this.dispatch(activeRequest, on, resultTask);
        }
    }

    public final void updateSubscriptionState(RequestImpl activeRequest, String newTag, int dispatchMode) {
        // Stores when the request was subscribed (SUBSCRIBED) or became active (ACTIVE), taken
        // from lastState. Any other tag is stored as the request's tag and leaves the log level at
        // Integer.MIN_VALUE.
        TaggedLogger requestLog = activeRequest.log;
        ServerTime lastStateTime = activeRequest.lastState;
        // Capabilities at or above the subscription-states version need both events before the
        // request counts as ready. Older capabilities only need ACTIVE.
        boolean capabilitySupported = activeRequest.getCapabilities().descriptor.version.compareTo(Versions.SUBSCRIPTION_STATES) >= 0;
        boolean compareResult = newTag.equals("SUBSCRIBED");
        RequestHandler noHandler = null;
        String conditionLabel;
        if (compareResult) {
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

        // Both flags are read from the stored times, so the two events give the same result
        // whichever arrives first.
        boolean completed = activeRequest.completedState != null;
        boolean subscribed = activeRequest.pendingState != null;

        boolean compareResult2 = completed;
        if (capabilitySupported) compareResult2 = completed && subscribed;

        // The level is 4 when the request is ready and 3 otherwise.
        int levelValue = compareResult2 ? 4 : 3;

        if (conditionLabel == null) {
            if (requestLog != null) requestLog.logger.getLevel();
            levelValue = Integer.MIN_VALUE;
        } else {
            // A background-blocked request that has seen exactly one of the two events posts a
            // timeout message after 2000 ms: -11 when only active, -12 when only subscribed. For
            // example, SUBSCRIBED arriving with no ACTIVE yet gives -12. An accepted post raises
            // the log level to 5.
            if (activeRequest.isBackgroundBlocked(false) && completed != subscribed) {
                int signal = completed ? -11 : -12;
                boolean accepted = activeRequest.getManager().postMessageTimeout(activeRequest, signal, 2000L);

                if (accepted) levelValue = 5;
            }
        }

        if (requestLog != null) {
            ExtendedLogger requestExtendedLogger = requestLog.logger;
            if (requestExtendedLogger.isEnabled(levelValue)) {
                // Elapsed time is the lastState time minus the creation time, for example 1500 -
                // 1000 = 500 ms, or ? when no state time is known.
                Object elapsedMs = lastStateTime != null ? Long.valueOf(lastStateTime.time - activeRequest.created) : "?";
                LogMessage messageText = requestExtendedLogger.warnWith("Request %s in Renbeza after ~%sms: %s -> %s",
                        conditionLabel, elapsedMs, activeRequest, lastStateTime);

                if (messageText != null) requestLog.withSpan(requestExtendedLogger.getTagName(), levelValue, messageText);
                else if (messageText != null) requestLog.logAt(levelValue, messageText, requestExtendedLogger.getTagName());
            }
        }

        // Processing updates reach a handler only when the options ask for them with TRUE; null
        // counts as off.
        boolean shouldProcess = Objects2.equal(activeRequest.getOptions().getProcessingUpdates(), Boolean.TRUE);
        if (!shouldProcess) return;

        Action requestAction = activeRequest.config.action;
        RequestHandler inversionHandler = (requestAction instanceof RequestHandler) ? (RequestHandler) requestAction : null;
        RequestHandler processingHandler;

        // The handler is the action itself when it is a RequestHandler, none for an ActionSession,
        // and otherwise the client's default handler.
        if (inversionHandler != null) {
            processingHandler = inversionHandler;
        } else {
            if (requestAction instanceof ActionSession) {
                processingHandler = noHandler;
            } else {
                processingHandler = this.client.options.getRequestHandler();
            }
        }

        if (processingHandler == null) return;

        Function0 task = new RequestTask2(this, activeRequest, processingHandler, newTag, 6);
        // The update runs under the caller's dispatch mode as callback id, for example 330 for
        // progress messages and 340 on completion.
        dispatch(activeRequest, dispatchMode, task);
    }

    public final void handleFailure(Request request, Object data, Object exception, boolean resumeActivity, Integer degrade, boolean suppressException, boolean quiet) {
        // Builds the failure, marks the request under the dispatcher lock, logs the failure and
        // delivers it to the session or the action. Unless quiet, the final callback runs at the
        // end. The outer catch rethrows anything, checked or not, through rethrow.
        try {
            Integer callback = 110;

            RequestImpl tempRequest = null;
            if (request instanceof RequestImpl) {
                tempRequest = (RequestImpl) request;
            }

            // blockStart is taken before any other work, and it is the time scheduleRetry records
            // for this failure.
            long blockStart = System.currentTimeMillis();

            FailureImpl failure = createFailure(exception, tempRequest, data, degrade);

            if (tempRequest != null) {
                IdentifiedValue dispatcherLock = dispatcher;

                // The monitor is the holder's value, or the holder itself when that value is null.
                Object lock = dispatcherLock.getValue();
                if (lock == null) {
                    lock = dispatcherLock;
                }

                synchronized (lock) {
                    // SucceededAction receives the request, this dispatcher, the suppress flag and
                    // the failure, and it runs inside runLocked while the monitor is held.
                    Formatter2.runLocked(dispatcherLock, null, new SucceededAction(tempRequest, this, suppressException, failure), 5);
                }
            }

            boolean remainInBackground;
            // With resumeActivity the app is brought back and the background note is dropped.
            // Otherwise the manager's must-remain-in-background flag only adds text to the log
            // line.
            if (resumeActivity) {
                resumeActivity(tempRequest, "app-switch - dispatch failure");
                remainInBackground = false;
            } else {
                remainInBackground = client.getClientManager().getMustRemainInBackground();
            }

            String rippleText = remainInBackground ? ", must remain in background still" : "";

            // quiet failures are logged as warnings and skip the final dispatch
            boolean notifyFinal = !quiet;
            int level = quiet ? 5 : 6;

            try {
                try {
                    // asFailureException gives the throwable that is logged, and thrown when there
                    // is no request. Its cause is logged instead when it has one.
                    FailureException failureException = failure.asFailureException(tempRequest);
                    if (tempRequest != null) {
                        TaggedLogger logSink = getLogSink();
                        Throwable cause = failureException.getCause();
                        logSink.logErrorMessage(level, cause == null ? failureException : cause, "Failure%s: %s -> %s: %s", rippleText, failure, tempRequest, this);

                        Action action = tempRequest.getAction();

                        ActionSession actionSession = null;
                        if (action instanceof ActionSession) {
                            actionSession = (ActionSession) action;
                        }

                        // A session always counts as retrying. Other actions take the retry flag
                        // from their descriptor.
                        boolean retry;
                        if (actionSession == null) {
                            retry = tempRequest.getConfig().descriptor.retry.value;
                        } else {
                            retry = true;
                        }

                        // In place, the session branch only calls scheduleRetry, with retry on and
                        // only while the session is active. The action's onFailure is not called
                        // on this branch.
                        if (actionSession != null) {
                            try {
                                String threadName = CallbackIdFormatter.defaultFormat();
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
                                            tempRequest.getCapabilities();
                                            if (actionSession.isActive()) {
                                                scheduleRetry(failure, true, blockStart);
                                            }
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
                                    String taskName = "110-" + tempRequest.info;
                                    String threadPrefix;
                                    if (asyncHandler == null || (threadPrefix = asyncHandler.getName()) == null) {
                                        threadPrefix = "renbeza-thread";
                                    }
                                    // A "!" suffix marks a call made off the current looper, for
                                    // example "renbeza-thread!".
                                    String threadLabel = threadPrefix.concat(!currentLooper ? "!" : "");

                                    // On a named thread, the CapabilitiesTask carries the session,
                                    // the failure and blockStart.
                                    CapabilitiesTask task = new CapabilitiesTask(tempRequest, tempRequest, offLooper, asyncHandler, threadName, actionSession, this, tempRequest, failure, blockStart);
                                    Formatter2.runNamed(taskName, threadLabel, task);
                                }
                            } catch (Throwable callbackError) {
                                // Any throwable from the session branch is logged at level 6 as a
                                // suppressed callback exception and is not rethrown.
                                TaggedLogger logger = Dispatcher.getLogger();
                                if (logger != null) {
                                    logger.logThrowable(6, callbackError, "Suppressed %s callback exception: %s -> %s", new Object[]{Entity.POS, CallbackIdFormatter.formatCallbackId(callback), tempRequest});
                                }
                            }
                        } else {
                            // Non-session actions are counted by scheduleRetry first, and then the
                            // action's onFailure runs with callback id 110.
                            scheduleRetry(failure, retry, blockStart);

                            // Both retry branches run the same onFailure. They differ in the last
                            // DispatchRequest argument, 1 without retry and 0 with it, and only
                            // the retry branch catches and logs throwables from the dispatch
                            // itself.
                            if (!retry) {
                                String threadName = CallbackIdFormatter.defaultFormat();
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
                                            // As in the other runners, the throwable is parked in
                                            // the pending state, so the 110 record is written in
                                            // finally before raiseSuppressed receives it.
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
                                    String taskName = "110-" + tempRequest.info;
                                    String threadPrefix;
                                    if (asyncHandler == null || (threadPrefix = asyncHandler.getName()) == null) {
                                        threadPrefix = "renbeza-thread";
                                    }
                                    String threadLabel = threadPrefix.concat(!currentLooper ? "!" : "");

                                    // DispatchRequest kind 1 carries the request and the failure
                                    // to the named thread on the no-retry path.
                                    DispatchRequest task = new DispatchRequest(tempRequest, tempRequest, offLooper, asyncHandler, threadName, this, tempRequest, failure, 1);
                                    Formatter2.runNamed(taskName, threadLabel, task);
                                }
                            } else {
                                try {
                                    String threadName = CallbackIdFormatter.defaultFormat();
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
                                        String taskName = "110-" + tempRequest.info;
                                        String threadPrefix;
                                        if (asyncHandler == null || (threadPrefix = asyncHandler.getName()) == null) {
                                            threadPrefix = "renbeza-thread";
                                        }
                                        String threadLabel = threadPrefix.concat(!currentLooper ? "!" : "");

                                        // DispatchRequest kind 0 carries the request and the
                                        // failure to the named thread on the retry path.
                                        DispatchRequest task = new DispatchRequest(tempRequest, tempRequest, offLooper, asyncHandler, threadName, this, tempRequest, failure, 0);
                                        Formatter2.runNamed(taskName, threadLabel, task);
                                    }
                                } catch (Throwable callbackError) {
                                    TaggedLogger logger = Dispatcher.getLogger();
                                    if (logger != null) {
                                        logger.logThrowable(6, callbackError, "Suppressed %s callback exception: %s -> %s", new Object[]{Entity.POS, CallbackIdFormatter.formatCallbackId(callback), tempRequest});
                                    }
                                }
                            }
                        }
                    } else {
                        // With no RequestImpl there is nothing to deliver to. The failure is
                        // logged as no request or invalid request and then thrown.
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
                    // A FailureException that escapes while a request is present goes to the
                    // client's FailureHandler. With no handler, or with no request, it propagates.
                    if (failureHandler == null || tempRequest == null) {
                        throw failureException;
                    }

                    String threadName = CallbackIdFormatter.defaultFormat();
                    Handler handler = Dispatcher.getCurrentHandler();
                    boolean currentLooper = Dispatcher.isCurrentLooper(handler);
                    boolean offLooper = !currentLooper;
                    AsyncHandler asyncHandler = null;
                    if (handler instanceof AsyncHandler) {
                        asyncHandler = (AsyncHandler) handler;
                    }

                    // In place, the FailureHandler's onFailure is recorded under id 110 like the
                    // action's callback. A disposed request only gets a log line.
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
                        String taskName = "110-" + tempRequest.info;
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

                        // DispatchTask2 carries the FailureHandler and the failure to the named
                        // thread.
                        DispatchTask2 task = new DispatchTask2(tempRequest, tempRequest, offLooper, asyncHandler, threadName, failureHandler, this, tempRequest, failure);
                        Formatter2.runNamed(taskName, threadLabel, task);
                    }
                }
            } catch (FailureException failureException) {
                // A propagating FailureException still triggers the final callback unless quiet,
                // and is then rethrown.
                if (notifyFinal) {
                    dispatchFinal(tempRequest != null ? tempRequest.getRequestCode() : null, tempRequest, failure);
                }
                throw failureException;
            } catch (Throwable dispatchError) {
                // Other throwables from delivery are logged at level 6. If logging itself fails,
                // the final callback runs before the logging error is rethrown.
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

                // With suppressException, the error is re-delivered as a new exception failure
                // under callback 110 through mask 2, which turns suppressException off, so an
                // error in that pass is not re-delivered again. This pass then skips its own final
                // callback. Without the flag the throwable is only logged, and the final callback
                // runs below.
                if (suppressException) {
                    notifyFinal = false;
                    dispatchRequest(this, tempRequest, null, createExceptionFailure(this, tempRequest, "failure", dispatchError, callback, null, null, 48), resumeActivity, callback, quiet, 2);
                }
            }

            // The final callback gets the request code when there is a request, and null
            // otherwise.
            if (notifyFinal) {
                dispatchFinal(tempRequest != null ? tempRequest.getRequestCode() : null, tempRequest, failure);
            }
        } catch (Throwable thrown) {
            // Any throwable from the whole method leaves through rethrow without being wrapped.
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public final void resumeActivity(Request request, String reason) {
        RequestImpl active;
        ComponentName activity2;
        String className = null;
        RequestOptionsImpl immutableOptions;
        // Brings the request's activity to resume to the front. When an app task can be matched,
        // that task is moved to front. Otherwise, under the conditions below, the activity is
        // started with request extras.
        StateHolder configuration = this.config;
        Context appContext = this.client.options.getApplication();
        if (request instanceof RequestImpl) {
            active = (RequestImpl) request;
        } else {
            active = null;
        }
        // Only a RequestImpl with options can name an activity; without one the method does
        // nothing.
        if (active != null && (immutableOptions = active.getOptions()) != null) {
            activity2 = immutableOptions.getActivityToResume();
        } else {
            activity2 = null;
        }
        if (activity2 != null) {
            // The task search only runs for an activity in this app's own package. An activity in
            // another package goes straight to the launch step.
            if (kotlin.jvm.internal.Intrinsics.areEqual(activity2.getPackageName(), appContext.getPackageName())) {
                LinkedHashMap<String, ActivityManager.AppTask> appTaskMap = new LinkedHashMap<>();
                Iterator it = configuration.getAppTasksSafe(reason).iterator();
                ActivityManager.AppTask next = null;
                // first task that shows the activity to resume on top, at its base or as its origin
                while (it.hasNext()) {
                    ActivityManager.AppTask recordedTask = (ActivityManager.AppTask) it.next();
                    ActivityManager.RecentTaskInfo recentTaskInfo = recordedTask.getTaskInfo();
                    if (recentTaskInfo != null) {
                        // Tasks are also mapped by persistent id, so the number of distinct tasks
                        // is known if no match is found.
                        appTaskMap.put(String.valueOf(recentTaskInfo.persistentId), recordedTask);
                    }
                    // A task with no activities never matches.
                    if (recentTaskInfo != null && recentTaskInfo.numActivities != 0
                            && (kotlin.jvm.internal.Intrinsics.areEqual(recentTaskInfo.topActivity, activity2)
                            || kotlin.jvm.internal.Intrinsics.areEqual(recentTaskInfo.baseActivity, activity2)
                            || kotlin.jvm.internal.Intrinsics.areEqual(recentTaskInfo.origActivity, activity2))) {
                        next = recordedTask;
                        break;
                    }
                }
                // With no match, a single known task is used as the fallback.
                if (next == null && appTaskMap.size() == 1) {
                    next = (ActivityManager.AppTask) kotlin.collections.CollectionsKt.first(appTaskMap.values());
                }
                // The class name comes from the component, and otherwise from the chosen task's
                // base activity.
                String className2 = activity2.getClassName();
                if (className2 != null) {
                    className = className2;
                } else if (next != null) {
                    ActivityManager.RecentTaskInfo recentInfo = next.getTaskInfo();
                    if (recentInfo != null && recentInfo.baseActivity != null) {
                        className = recentInfo.baseActivity.getClassName();
                    }
                }
                ExtendedLogger activeLogger = (ExtendedLogger) configuration.secondary;
                // Moving to front needs both a task and a class name. After a move the method
                // returns, with an optional level-4 log line.
                if (className != null && next != null) {
                    next.moveToFront();
                    if (activeLogger == null || !activeLogger.isEnabled(4)) {
                        return;
                    }
                    LogMessage record = activeLogger.warnWith("%s__8901fab7809f08a243ee09dc5d35d8427fae0fa050842747d2c39c10a2f91a89__%s__1c004d06630578e7349964ccccdcfdba__%s__0ac9a58383cf4c1e2ca3db35edf56e4f__%s",
                            reason, "__6fcbfd569bbe1515f37037a1606ba5c4__", StateHolder.describeTask(next), className);
                    if (record != null) {
                        activeLogger.withSpan(activeLogger.getTagName(), 4, record);
                    } else if (record != null) {
                        activeLogger.logAt(4, record, activeLogger.getTagName());
                    }
                    return;
                }
                // Without a task or a class name, the failed move is logged at level 5 and the
                // launch step below is tried.
                if (activeLogger != null) {
                    activeLogger.logWith(5, "%s__c59d32cb63411d767687f66d68a8ab295f71b79165e99eabc864b588cd30e60e__%s__1c004d06630578e7349964ccccdcfdba__%s",
                            reason, "__6fcbfd569bbe1515f37037a1606ba5c4__", className);
                }
            }
            // The cast holds because activity2 is only non-null when request is a RequestImpl with
            // options.
            RequestImpl active3 = (RequestImpl) request;
            RequestOptionsImpl immutableOptions2 = active3.getOptions();
            Boolean immutableFlag;
            synchronized (immutableOptions2) {
                immutableFlag = immutableOptions2.getSharedFlag();
            }
            // Nothing is launched when the options' shared flag is TRUE or the request is chunked.
            // The flag is read while holding the options' monitor.
            if (!kotlin.jvm.internal.Intrinsics.areEqual(immutableFlag, Boolean.TRUE) && !active3.getChunked()) {
                if (this.log != null && this.log.logger.isEnabled(2)) {
                    LogMessage record2 = this.log.logger.warnWith("Cannot move task to foreground, launching activity: %s -> %s", reason, request);
                    if (record2 != null) {
                        this.log.withSpan(this.log.logger.getTagName(), 2, record2);
                    } else if (record2 != null) {
                        this.log.logAt(2, record2, this.log.logger.getTagName());
                    }
                }
                Intent intent = new Intent();
                intent.setComponent(activity2);
                // The extras carry the current time, the request id, the state name, the token
                // and, when present, the PersistableBundle from getPosData.
                intent.putExtra("RENBEZA_TIME", System.currentTimeMillis());
                intent.putExtra("RENBEZA_REQUEST_ID", active3.requestId);
                intent.putExtra("RENBEZA_REQUEST_STATE", active3.state.toString());
                intent.putExtra("RENBEZA_TOKEN", active3.getOptions().getToken());
                PersistableBundle posData = active3.getOptions().getPosData();
                if (posData != null) {
                    intent.putExtra("RENBEZA_POS_DATA", posData);
                }
                // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK, which a start from an application
                // Context needs. 536870912 is Intent.FLAG_ACTIVITY_SINGLE_TOP, which reuses the
                // activity when it is already on top.
                intent.addFlags(268435456);
                intent.addFlags(536870912);
                try {
                    appContext.startActivity(intent);
                } catch (Exception e) {
                    RequestImpl activeRequest2 = active3;
                    // A failed start is logged at level 5 and is not propagated.
                    this.log.logFull(5, e, "Cannot start activity to resume: %s -> %s", activeRequest2.requestId, activity2);
                    return;
                }
            }
        }
    }

    public final void dispatchRequestOptions(RequestHandlerOnRequestOptions handler, RequestImpl request, RequestOptionsImpl options) {
        // Runs the options callback with id 310, in place or on a named thread. Any escaping
        // throwable goes to handleFailure through mask 98 under id 310.
        CallbackTracker execPhase = request.execPhase;
        ConcurrentLinkedDeque<Integer> callbacks = request.callbacks;
        Integer callbackId = 310;
        try {
            String globalId = CallbackIdFormatter.formatter.format(callbackId, true);
            Handler current = Dispatcher.getCurrentHandler();
            boolean onMain = Dispatcher.isOnLooper(current);
            boolean background = !onMain;
            AsyncHandler asyncHandler = current instanceof AsyncHandler ? (AsyncHandler) current : null;
            // The callback is posted to a named thread when there is no AsyncHandler or when the
            // handler asks for thread naming. The thread name gets "!" when not on the looper, for
            // example "renbeza-thread!". In the two branches below, asyncHandler is therefore
            // non-null.
            if (asyncHandler == null || asyncHandler.getThreadNaming()) {
                // hand the callback over to a named thread
                String threadTag = "310-" + request.info;
                String threadName = asyncHandler != null ? asyncHandler.getName() : null;
                if (threadName == null) {
                    threadName = "renbeza-thread";
                }
                String fullName = threadName.concat(!onMain ? "!" : "");
                // DispatchRequest kind 2 carries the options handler and the options to the named
                // thread.
                DispatchRequest callbackRunnable = new DispatchRequest(request, request, background, asyncHandler, globalId, handler, request, options, 2);
                Formatter2.dispatch(threadTag, fullName, callbackRunnable);
            } else if (request.getDisposed()) {
                TaggedLogger log2 = Dispatcher.getActiveLogger();
                if (log2 != null && log2.logger.isEnabled(5)) {
                    LogMessage record = log2.logger.errorWith(new IllegalStateException("!dispatch: " + globalId + " ~ " + request), "Cannot dispatch, disposed: %s ~ %s", globalId, request);
                    if (record != null) {
                        log2.withSpan(log2.logger.getTagName(), 5, record);
                    } else if (record != null) {
                        log2.logAt(5, record, log2.logger.getTagName());
                    }
                }
            } else {
                if (callbacks != null) {
                    callbacks.add(callbackId);
                }
                long callbackStartTime = System.currentTimeMillis();
                try {
                    // Errors from onRequestOptions are parked in the pending state, so the 310
                    // record is written in finally before raiseSuppressed receives them.
                    handler.onRequestOptions(request, options);
                } catch (Throwable error) {
                    Dispatcher.setPendingState(new kotlin.Pair(error, Boolean.FALSE));
                } finally {
                    kotlin.Pair state = Dispatcher.takePendingState();
                    Throwable localThrown = (Throwable) state.getFirst();
                    boolean localHandled = (Boolean) state.getSecond();
                    CallbackRecord event = new CallbackRecord(310, callbackStartTime, "exec", Boolean.valueOf(Dispatcher.isClientResumed()), background, localThrown);
                    execPhase.record(event);
                    callbacks.remove(callbackId);
                    asyncHandler.getExecStats().record(event);
                    Dispatcher.raiseSuppressed(310, localThrown, localHandled);
                }
            }
        } catch (Throwable error2) {
            // Example: a plain exception thrown while dispatching is wrapped as request options
            // raised exception with callback id 310 and no data.
            Object[] objArr = {request, this};
            this.log.logFull(6, error2, "Dispatch request options raised exception: %s -> %s", objArr);
            Object requestOptionsFailure = null;
            if (error2 instanceof FailureException) {
                requestOptionsFailure = (FailureException) error2;
            }
            if (requestOptionsFailure == null) {
                requestOptionsFailure = createExceptionFailure(this, request, "request options", error2, callbackId, null, null, 48);
            }
            dispatchRequest(this, request, null, requestOptionsFailure, false, callbackId, false, 98);
        }
    }

    public final void dispatchFinal(Long errorCode, RequestImpl request, Object result) {
        // Runs the final callback with id 350 when a handler exists. For a request, it then
        // releases the request's references, freezes its stats and logs them.
        RenbezaClient client2 = this.client;
        Long errorCode2 = errorCode;
        Action action = null;
        if (request != null) {
            action = request.config.action;
        }
        // The action's own RequestHandler wins. An ActionSession gets none, and any other action
        // falls back to the client's handler.
        RequestHandler handler = action instanceof RequestHandler ? (RequestHandler) action : null;
        if (handler == null && !(action instanceof ActionSession)) {
            handler = client2.options.getRequestHandler();
        }
        if (handler != null) {
            if (this.log != null && this.log.logger.isEnabled(2)) {
                LogMessage record = this.log.logger.warnWith("Request final: %s = %s -> %s", errorCode == null ? "no code" : errorCode2, request, this);
                if (record != null) {
                    this.log.withSpan(this.log.logger.getTagName(), 2, record);
                } else if (record != null) {
                    this.log.logAt(2, record, this.log.logger.getTagName());
                }
            }
            Integer callbackId = 350;
            try {
                // The handler is only invoked for a non-null request; a null request only gets the
                // log line above.
                if (request != null) {
                    String globalId = CallbackIdFormatter.formatter.format(callbackId, true);
                    Handler currentHandler = Dispatcher.getCurrentHandler();
                    boolean isOnLooper = Dispatcher.isOnLooper(currentHandler);
                    boolean backgroundCallback = !isOnLooper;
                    AsyncHandler asyncHandler = currentHandler instanceof AsyncHandler ? (AsyncHandler) currentHandler : null;
                    if (asyncHandler == null || asyncHandler.getThreadNaming()) {
                        // hand the callback over to a named thread
                        String threadTag = "350-" + request.info;
                        String threadName = asyncHandler != null ? asyncHandler.getName() : null;
                        if (threadName == null) {
                            threadName = "renbeza-thread";
                        }
                        // On a named thread, RequestTask carries the handler, the error code, the
                        // request and the result.
                        Formatter2.dispatch(threadTag, threadName.concat(!isOnLooper ? "!" : ""),
                                new app.dispatch2.RequestTask(request, request, backgroundCallback, asyncHandler, globalId, handler, this, errorCode, request, result));
                    } else if (request.getDisposed()) {
                        TaggedLogger log2 = Dispatcher.getActiveLogger();
                        if (log2 != null && log2.logger.isEnabled(5)) {
                            IllegalStateException error = new IllegalStateException("!dispatch: " + globalId + " ~ " + request);
                            LogMessage record = log2.logger.errorWith(error, "Cannot dispatch, disposed: %s ~ %s", globalId, request);
                            if (record != null) {
                                log2.withSpan(log2.logger.getTagName(), 5, record);
                            } else if (record != null) {
                                log2.logAt(5, record, log2.logger.getTagName());
                            }
                        }
                    } else {
                        if (request.callbacks != null) {
                            request.callbacks.add(callbackId);
                        }
                        long callbackStartTime = System.currentTimeMillis();
                        // Errors from onFinal are parked and recorded like other callbacks.
                        // Anything still escaping is logged as a suppressed callback exception in
                        // the catch below.
                        try {
                            handler.onFinal(this, errorCode, request, result);
                        } catch (Throwable error2) {
                            try {
                                Dispatcher.setPendingState(new kotlin.Pair(error2, Boolean.FALSE));
                            } catch (Throwable throwable) {
                                kotlin.Pair state = Dispatcher.takePendingState();
                                Throwable thrown = (Throwable) state.getFirst();
                                boolean handled = (Boolean) state.getSecond();
                                CallbackRecord event = new CallbackRecord(350, callbackStartTime, "exec", Boolean.valueOf(Dispatcher.isClientResumed()), backgroundCallback, thrown);
                                request.execPhase.record(event);
                                request.callbacks.remove(callbackId);
                                asyncHandler.getExecStats().record(event);
                                Dispatcher.raiseSuppressed(350, thrown, handled);
                                throw throwable;
                            }
                        }
                        kotlin.Pair state2 = Dispatcher.takePendingState();
                        Throwable thrown2 = (Throwable) state2.getFirst();
                        boolean handled2 = (Boolean) state2.getSecond();
                        CallbackRecord event2 = new CallbackRecord(350, callbackStartTime, "exec", Boolean.valueOf(Dispatcher.isClientResumed()), backgroundCallback, thrown2);
                        request.execPhase.record(event2);
                        request.callbacks.remove(callbackId);
                        asyncHandler.getExecStats().record(event2);
                        Dispatcher.raiseSuppressed(350, thrown2, handled2);
                    }
                }
            } catch (Throwable error3) {
                TaggedLogger activeLogger = Dispatcher.getActiveLogger();
                if (activeLogger != null) {
                    activeLogger.logFull(6, error3, "Suppressed %s callback exception: %s -> %s", Entity.POS, CallbackIdFormatter.formatCallbackId(callbackId), request);
                }
            }
        }
        // Clean-up and stats run for every non-null request, with or without a handler.
        if (request != null) {
            StatsOptions options = this.client.options.getStatsOptions();
            // The duration limit comes from the stats options, with negative values clamped to 0.
            // Without one, the action class's config delay is used. A missing config means no
            // limit, which logs the summary at level 5.
            Long limitTotal = options != null ? options.getDurationTotalLimit() : null;
            if (limitTotal != null) {
                long duration = limitTotal.longValue();
                if (limitTotal.longValue() < 0) {
                    duration = 0;
                }
                limitTotal = Long.valueOf(duration);
            } else {
                ActionConfig handlerConfig = getHandlerFor(request.config.action);
                limitTotal = handlerConfig == null ? null : Long.valueOf(handlerConfig.delayMillis);
            }
            // The handler's description is taken before the field is cleared, so the stats lines
            // still name it.
            String handlerDescr = request.handler != null ? request.handler.toString() : null;
            // disposedAt is set only once, so a repeated final keeps the first time.
            if (request.disposedAt == null) {
                request.disposedAt = Long.valueOf(System.currentTimeMillis());
            }
            // The manager, the initial options, the capability cache and the handler are cleared,
            // and the request's child is cancelled.
            request.requestManager = null;
            request.initialOptions = null;
            request.capabilityCache = null;
            request.handler = null;
            request.cancelChild(request);
            String[] kinds = ClientSupport.STATS_KINDS;
            // The first three stats kinds are marked immutable before any of them is logged.
            for (int i = 0; i < 3; i++) {
                request.getStateFor(kinds[i]).immutable = true;
            }
            // Total duration is disposedAt minus the creation time, or 0 when unknown.
            Long totalDuration = request.disposedAt != null ? Long.valueOf(request.disposedAt.longValue() - request.created) : null;
            long totalDurationMillis = totalDuration != null ? totalDuration.longValue() : 0;
            // raised to warning level without a limit or when the limit is exceeded
            boolean showStats = limitTotal == null || totalDurationMillis > limitTotal.longValue();
            String[] strArr = ClientSupport.STATS_KINDS;
            for (int i = 0; i < 3; i++) {
                String kind2 = strArr[i];
                CallbackTracker stats = request.getStateFor(kind2);
                stats.immutable = true;
                TaggedLogger activeLogger2 = client2.getLogger();
                boolean warn = stats.warn > 0;
                // For each kind, warnings log at level 5, counted calls at 3 and anything else at
                // 2. A warning also forces the summary to level 5.
                int level = warn ? 5 : stats.count > 0 ? 3 : 2;
                if (activeLogger2 != null && activeLogger2.logger.isEnabled(level)) {
                    LogMessage record2 = activeLogger2.logger.warnWith("Request %s callback %s stats: %s -> %s: %s", Entity.POS, stats.name, stats, handlerDescr, request);
                    if (record2 != null) {
                        activeLogger2.withSpan(activeLogger2.logger.getTagName(), level, record2);
                    } else if (record2 != null) {
                        activeLogger2.logAt(level, record2, activeLogger2.logger.getTagName());
                    }
                }
                showStats = showStats || warn;
            }
            TaggedLogger activeLogger3 = client2.getLogger();
            // Example: a limit of 3000, created at 1000 and disposed at 5200 gives 4200 ms, which
            // is over the limit, so the summary logs at 5 instead of 4.
            int level2 = showStats ? 5 : 4;
            if (activeLogger3 != null && activeLogger3.logger.isEnabled(level2)) {
                String createdAt = Formatter2.formatTime(request.created);
                Number processed = request.getProcessed();
                String processedAt = processed != null ? Formatter2.formatTime(processed.longValue()) : null;
                Long duration = request.duration != null ? request.duration.longValue() : 0L;
                long obtainTime = request.obtainTime != null ? request.obtainTime.longValue() : 0L;
                LogMessage record3 = activeLogger3.logger.warnWith("Request stats: (created, processed, duration, duration-total, duration-obtain, state) = (%s, %s, %dms, %dms, %dms, %s)",
                        createdAt, processedAt, duration, totalDurationMillis, obtainTime, request.state, request);
                if (record3 != null) {
                    activeLogger3.withSpan(activeLogger3.logger.getTagName(), level2, record3);
                } else if (record3 != null) {
                    activeLogger3.logAt(level2, record3, activeLogger3.logger.getTagName());
                }
            }
        }
    }

    public final void dispatchFinal(Long requestId, Action action, FailureImpl failure) {
        // Final callback for an action that never got a request, for example after a refused
        // check. requestId is only reported, and onFinal receives null as the request.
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
        // Nothing runs without a handler.
        if (handler != null) {
            Object noCode = "no code";
            TaggedLogger logger = this.log;
            if (logger != null) {
                ExtendedLogger formatter = logger.logger;
                if (formatter.isEnabled(2)) {
                    LogMessage message = formatter.warnWith("Action final, no request: %s = %s -> %s",
                            requestId == null ? "no code" : requestId, action, this);
                    if (message != null) {
                        logger.withSpan(formatter.getTagName(), 2, message);
                    } else if (message != null) {
                        logger.logAt(2, message, formatter.getTagName());
                    }
                }
            }
            try {
                if (action != null) {
                    Integer callbackId = 350;
                    String callbackName = CallbackIdFormatter.formatter.format(callbackId, true);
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
                    // request is set only when the action object is itself a RequestImpl. The
                    // thread name then becomes 350-<info> instead of 350 alone, and the record
                    // goes into that request.
                    if ((Object) action instanceof RequestImpl) {
                        request = (RequestImpl) (Object) action;
                    } else {
                        request = null;
                    }
                    if (asyncHandler == null || asyncHandler.getThreadNaming()) {
                        // Run on a named thread; a trailing "!" marks dispatch from off the looper
                        String threadId = request == null ? String.valueOf(350) : "350-" + request.info;
                        String name;
                        if (asyncHandler == null || (name = asyncHandler.getName()) == null) {
                            name = "renbeza-thread";
                        }
                        Formatter2.execute(threadId, name.concat(!onLooper ? "!" : ""),
                                new DispatchTask2(action, request, offLooper, asyncHandler, callbackName, handler,
                                        this, requestId, failure));
                        return;
                    }
                    Disposable disposable;
                    // Only a LogSink action is checked for disposal; any other action counts as
                    // live.
                    if (action instanceof LogSink) {
                        disposable = (LogSink) action;
                    } else {
                        disposable = null;
                    }
                    if (disposable == null || !disposable.getDisposed()) {
                        if (request != null) {
                            ConcurrentLinkedDeque callbacks = request.callbacks;
                            if (callbacks != null) {
                                callbacks.add(350);
                            }
                        }
                        long startTime = System.currentTimeMillis();
                        try {
                            handler.onFinal(this, requestId, null, failure);
                        } catch (Throwable e) {
                            Dispatcher.setPending(new Pair(e, Boolean.FALSE));
                        } finally {
                            Pair pending = Dispatcher.takePending();
                            Throwable error = (Throwable) pending.getFirst();
                            boolean flag = (Boolean) pending.getSecond();
                            CallbackRecord record = new CallbackRecord(350, startTime, "exec",
                                    Boolean.valueOf(Dispatcher.isReentrant()), offLooper, error);
                            // In place, the record goes into the request's execPhase only when
                            // there is a request, but into the handler's exec stats in either
                            // case.
                            if (request != null) {
                                request.execPhase.record(record);
                                request.callbacks.remove(Integer.valueOf(350));
                            }
                            asyncHandler.getExecStats().record(record);
                            Dispatcher.finalizePending(350, error, flag);
                        }
                        return;
                    }
                    TaggedLogger activeLogger = Dispatcher.getActiveLogger();
                    if (activeLogger != null) {
                        ExtendedLogger formatter = activeLogger.logger;
                        if (formatter.isEnabled(5)) {
                            LogMessage message = formatter.errorWith(
                                    new IllegalStateException("!dispatch: " + callbackName + " ~ " + action),
                                    "Cannot dispatch, disposed: %s ~ %s", callbackName, action);
                            if (message != null) {
                                activeLogger.withSpan(formatter.getTagName(), 5, message);
                            } else if (message != null) {
                                activeLogger.logAt(5, message, formatter.getTagName());
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                // Any throwable is logged at level 6 with the request id, or no code, and is not
                // rethrown.
                logger.logFull(6, e, "Dispatch final raised exception: %s = %s -> %s",
                        requestId != null ? requestId : noCode, action, this);
            }
        }
    }

    public final boolean postMessageTimeout(RequestImpl request, int code, long delay) {
        boolean active;
        // The timeout is scheduled only while a tracked activity is current. The result reports
        // just that, even when there was no connection to post to.
        if (client.getClientManager().getTrackedActivity().current() != null) {
            active = true;
        } else {
            active = false;
        }
        if (active) {
            RequestInfo info = request.info;
            ClientSession session = getTimers();
            String name = "mrib:" + info;
            // The StaleRequestAborter gets the request, its info and the signal code.
            StaleRequestAborter task = new StaleRequestAborter(this, request, info, code);
            ClientConnection connection = session.handle.currentSession();
            if (connection != null) {
                MessengerClient messenger = connection.channel;
                Handler handler = (LoggingHandler) messenger.handler.getValue();
                ExtendedLogger messengerLog = messenger.logger;
                // The task goes to the messenger's logging handler, wrapped in a DeferredTask
                // named mrib:<info>, after delay ms. For example, updateSubscriptionState passes
                // 2000.
                handler.postDelayed(new DeferredTask(handler, messengerLog, task, name), delay);
            }
        }
        return active;
    }

    public final boolean abortLocked(RequestImpl request, FailureImpl failure) {
        // Runs RequestAbortAction while holding the dispatcher lock and returns its Boolean
        // result.
        IdentifiedValue dispatcher = this.dispatcher;
        Object result;
        synchronized (dispatcher.lock) {
            result = Formatter2.runLocked(dispatcher, null, new RequestAbortAction(request, this, failure, 0), 5);
        }
        return (Boolean) result;
    }

    public final boolean abort(RequestImpl request, FailureImpl failure, boolean notify) {
        // Returns true unless dispatching onAbort threw. A failed dispatch is sent to
        // handleFailure under id 320 and makes the result false.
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
                // With a handler but no request there is nothing to abort, and the result stays
                // true.
                if (request == null) {
                    return result;
                }
                ConcurrentLinkedDeque callbacks = request.callbacks;
                // The abort runs under the id of the callback currently executing. Without one, an
                // IllegalStateException is raised and handled by the catch below.
                Integer callbackId = Dispatcher.getCurrentId();
                if (callbackId == null) {
                    throw new IllegalStateException("!callback");
                }
                int id = callbackId;
                String callbackName = CallbackIdFormatter.formatter.format(callbackId, true);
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
                        ExtendedLogger formatter = activeLogger.logger;
                        if (formatter.isEnabled(5)) {
                            LogMessage message = formatter.errorWith(
                                    new IllegalStateException("!dispatch: " + callbackName + " ~ " + request),
                                    "Cannot dispatch, disposed: %s ~ %s", callbackName, request);
                            if (message != null) {
                                activeLogger.withSpan(formatter.getTagName(), 5, message);
                            } else if (message != null) {
                                activeLogger.logAt(5, message, formatter.getTagName());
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
                        // onAbort is told whether a failure exists, along with the failure itself.
                        handler.onAbort(request, hasFailure, failure);
                    } catch (Throwable e) {
                        Dispatcher.setPending(new Pair(e, Boolean.FALSE));
                    } finally {
                        Pair pending = Dispatcher.takePending();
                        Throwable error = (Throwable) pending.getFirst();
                        boolean flag = (Boolean) pending.getSecond();
                        CallbackRecord record = new CallbackRecord(id, startTime, "exec",
                                Boolean.valueOf(Dispatcher.isReentrant()), offLooper, error);
                        request.execPhase.record(record);
                        request.callbacks.remove(callbackId);
                        asyncHandler.getExecStats().record(record);
                        Dispatcher.finalizePending(id, error, flag);
                    }
                    return result;
                }
                // Off the current handler, the abort runs on a thread named <id>-<info> through
                // CallbackRunnable kind 3.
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
                log.logFull(6, e, "Dispatch abort raised exception: %s -> %s", args);
                Object reason;
                if (e instanceof FailureException) {
                    reason = (FailureException) e;
                } else {
                    reason = null;
                }
                if (reason == null) {
                    reason = createExceptionFailure(this, request, "request abort", e, abortCode, null, null, 48);
                }
                // notify becomes handleFailure's resumeActivity flag.
                dispatchRequest(this, request, null, reason, notify, abortCode, false, 98);
                result = false;
            }
        }
        return result;
    }

    public final boolean processMessage(RequestImpl request, MessageKey key, Object value, int code,
            Function2 callback) {
        // The runner consumes the message. Only a non-null value that resolves to a MatchKey is
        // handled here, and then the method returns true.
        Object resolved = request.config.consumeParameter(request, key, value);
        if (value != null && resolved instanceof MatchKey) {
            // resolveResult converts the value, strictly when the key says so. An error aborts the
            // request under callback 110. Otherwise the callback runs with the key and the result
            // under the given code.
            Pair pair = request.resolveResult(value, ((MatchKey) resolved).strict);
            Object result = pair.getFirst();
            FailureImpl error = (FailureImpl) pair.getSecond();
            if (error != null) {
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
        // Dispatches through CallbackDispatcher while holding the dispatcher lock and returns its
        // Boolean result as is.
        IdentifiedValue dispatcher = this.dispatcher;
        Object result;
        synchronized (dispatcher.lock) {
            result = Formatter2.runLocked(dispatcher, null,
                    new CallbackDispatcher(this, action, code, callback, onRequest, 6), 5);
        }
        return (Boolean) result;
    }

    public final void disposeRequests(ArrayList list) {
        // Copies the requests still waiting into the caller's list when one is given.
        List requested = store.requested();
        if (list != null) {
            list.addAll(requested);
        }
        // The timer session is disconnected only if it was ever created. The reason code is 50
        // when requests were still waiting and 0 otherwise.
        if (limiter.isInitialized()) {
            int code = requested.isEmpty() ? 0 : 50;
            getTimers().handle.disconnect(110, code, "client disposed");
            SupportUtils.disposeAll();
        }
    }

    public final Handler resolveHandler(Action action) {
        // The action's own handler wins when the action is Handled and has one; otherwise the
        // client's handler is used.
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
        if (handled == null || (handler = handled.getHandler()) == null) {
            handler = options.getHandler();
        }
        if (handler instanceof AsyncHandler) {
            asyncHandler = (AsyncHandler) handler;
        }
        // Thread naming comes from the AsyncHandler itself, else from the Handled action, else
        // from the client options. The handler is wrapped with that flag.
        return ClientSupport.wrapHandler(handler, asyncHandler != null ? asyncHandler.getThreadNaming()
                : handled != null ? handled.getThreadNaming() : options.getThreadNaming());
    }

    public Boolean handleCallback(RequestImpl request, BundleSource bundle, Object value,
            ClientCallbackTask callback) {
        // Handles progress and result messages for processing actions. Any other message is
        // answered with a 470 failure and FALSE.
        ActionRunner runner = request.config;
        MessageKey key = ((ActionContextImpl) bundle).key;
        if (runner.action instanceof ProcessingAction) {
            int code = key.major;
            // Progress whose key is consumed as TRUE updates the subscription state with
            // String.valueOf(value) under callback id 330. It is acknowledged with the value, or
            // with TRUE when the value is null.
            if (code == DefaultPresets.PROGRESS.major) {
                Object resolved = runner.consumeParameter(request, key, value);
                Boolean handled = Boolean.TRUE;
                // A progress key that is not consumed as TRUE falls through to the result check
                // and then to the unexpected-message failure.
                if (resolved.equals(handled)) {
                    updateSubscriptionState(request, String.valueOf(value), 330);
                    callback.invoke(request, bundle, value == null ? handled : value, null, null, null,
                            Boolean.FALSE);
                    return handled;
                }
            }
        }
        // The result check is guarded again by the action type, so a non-processing action goes
        // straight to the unexpected-message failure.
        if (request.config.action instanceof ProcessingAction) {
            int code = key.major;
            if (code == DefaultPresets.RESULT.major) {
                Object resolved = runner.consumeParameter(request, key, value);
                Boolean handled = Boolean.TRUE;
                if (resolved.equals(handled)) {
                    Boolean completed;
                    // The result is applied under the dispatcher lock, so the final-state check
                    // and complete happen together.
                    synchronized (dispatcher.lock) {
                        if (!request.state.getFinal()) {
                            if (value instanceof FailureImpl) {
                                // A 430 failure only completes the request once enough retries were made
                                if (FailureUtil.hasFailureCode(value, 430)) {
                                    Integer callbackCode = request.callbackCode;
                                    // Example: a 430 failure with callbackCode 2 leaves the
                                    // request open and the parameter in place. With a callbackCode
                                    // of 3 or more it completes.
                                    if (callbackCode == null || callbackCode.intValue() < 3) {
                                        completed = null;
                                    } else {
                                        runner.parameters.remove(key);
                                        complete(request, value);
                                        completed = handled;
                                    }
                                } else {
                                    runner.parameters.remove(key);
                                    complete(request, value);
                                    completed = handled;
                                }
                            } else if (value == null && !request.config.descriptor.retry.value) {
                                // A null result leaves the request open when the descriptor does
                                // not allow retry.
                                completed = null;
                            } else {
                                runner.parameters.remove(key);
                                complete(request, value);
                                completed = handled;
                            }
                        } else {
                            completed = null;
                        }
                        // The message is acknowledged with TRUE even when the request was not
                        // completed. The return value is TRUE only when it was completed, and null
                        // otherwise.
                        callback.invoke(request, bundle, handled, null, null, null, Boolean.FALSE);
                    }
                    return completed;
                }
            }
        }
        String message = "unexpected message callback: " + key;
        Tier tier = Tier.REMOTE;
        // The unexpected-message failure is marked as a remote-tier failure with detail 5011.
        FailureImpl failure = new FailureImpl(null, null, null, 470, Integer.valueOf(5011), 0, tier, message, null,
                3407);
        Boolean unhandled = Boolean.FALSE;
        callback.invoke(request, bundle, null, null, null, failure, unhandled);
        return unhandled;
    }

    /**
     * Stored runner for an action. validateAction compares its arguments with the new runner's and
     * reports 100 when there is none.
     */
    public abstract ActionRunner findState(Action action);

    /**
     * Class used as cache key by getHandlerFor; null means the action has no config.
     */
    public abstract Class getActionClass(Action action);

    public abstract ClientSession getTimersSource();

    /**
     * Shown by toString alongside the view.
     */
    public abstract int getDispatchLimit();

    public final void complete(RequestImpl request, Object value) {
        // A FailureImpl result is rebuilt through createFailureDefault with mask 8, which keeps
        // the request and uses the failure's own value as data.
        Object result = value instanceof FailureImpl
                ? createFailureDefault(this, value, request, ((FailureImpl) value).value, 8)
                : value;
        // Mask 24 keeps the result but passes no completion or delay.
        updateState(this, request, RequestState.COMPLETED, result, null, null, 24);
        // COMPLETED is neither SUBSCRIBED nor ACTIVE, so it is stored as the tag, under callback
        // id 340.
        updateSubscriptionState(request, "COMPLETED", 340);
        Action action = request.config.action;
        MustRemainInBackground background = action instanceof MustRemainInBackground
                ? (MustRemainInBackground) action
                : null;
        // Actions that must stay in the background and want an early result get it under callback
        // id 345.
        if (background != null && background.getEarlyResult()) {
            dispatch(request, 345, new RequestTask2(this, request, result, background, 5));
        }
    }

    public final ClientSession getTimers() {
        // The first call builds the session through the lazy initializer.
        return (ClientSession) limiter.getValue();
    }

    public final TaggedLogger getLogSink() {
        return log;
    }

    public final ActionConfig getHandlerFor(Action action) {
        // Configs are cached per action class and per session flag, so session and plain actions
        // of one class each get their own entry.
        Class type = getActionClass(action);
        if (type != null) {
            boolean session = action instanceof ActionSession;
            Pair key = new Pair(type, session);
            ConcurrentHashMap cache = this.cache;
            ActionConfig config = (ActionConfig) cache.get(key);
            if (config != null) {
                return config;
            }
            ActionConfig created = createHandler(type, session);
            if (created != null) {
                cache.put(key, created);
                return created;
            }
        }
        return null;
    }

    /**
     * Called by getHandlerFor on a cache miss. A null result is not cached, so it is asked for
     * again next time.
     */
    public abstract ActionConfig createHandler(Class action, boolean session);

    @Override
    public final Client getClient() {
        return client;
    }

    @Override
    public final boolean getDisposed() {
        // Disposal follows the client manager, not this dispatcher.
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
        // Checks platform levels, then device clock skew, then the integrator, and returns the
        // first problem found. Platform failures use code + 70 as attempts; the clock failure uses
        // 170.
        RenbezaClient client = this.client;
        AppSdkInfo descriptor = client.getClientManager().getDescriptor();
        int api = descriptor.sdkInt;
        int target = descriptor.targetSdk;
        Pair invalid;
        // An API level below 26 gives reason 1 and a target SDK below 23 gives reason 2, both with
        // failure code 10. For example, sdkInt 24 fails with invalid Android api: 24 < 26.
        if (api < 26) {
            invalid = new Pair(1, Strings.join("api: ", descriptor.sdkInt, " < 26"));
        } else if (target < 23) {
            invalid = new Pair(2, Strings.join("api target: ", target, " < 23"));
        } else {
            int minSdkVersion = descriptor.applicationInfo.minSdkVersion;
            Integer boxedMinSdk = minSdkVersion;
            TaggedLogger log = client.getLog();
            // A minSdkVersion below 23 is only logged at level 5, not rejected.
            boolean belowMinimum = minSdkVersion < 23;
            if (log != null) {
                ExtendedLogger formatter = log.logger;
                if (belowMinimum && formatter.isEnabled(5)) {
                    LogMessage message = formatter.logValues(boxedMinSdk, 23);
                    if (message != null) {
                        log.withSpan(formatter.getTagName(), 5, message);
                    } else if (message != null) {
                        log.logAt(5, message, formatter.getTagName());
                    }
                }
            }
            invalid = null;
        }
        FailureImpl error;
        if (invalid != null) {
            int reason = ((Number) invalid.getFirst()).intValue();
            String message = Strings.concat("invalid Android ", (String) invalid.getSecond());
            error = new FailureImpl(null, null, null, 10, Integer.valueOf(reason), code + 70, null, message, null,
                    3471);
        } else {
            error = null;
        }
        if (error != null) {
            return error;
        }
        // Reject a device clock too far from server time, unless quarantined
        if (QuarantineManager.quarantinedUntil() == null) {
            ServerTime environmentHolder = client.environmentHolder;
            if (environmentHolder != null) {
                // Skew is in minutes, and outside -240 to 720 the check fails with 330 and detail
                // 199. For example, a skew of -300 reads device time skewed -300m: <reference> >
                // <time>.
                long skew = environmentHolder.getSkew(TimeUnit.MINUTES);
                if (skew < -240L || skew > 720L) {
                    String rel = Long.signum(skew) >= 0 ? "<" : ">";
                    String message = "device time skewed " + skew + "m: "
                            + Formatter2.formatTime(environmentHolder.reference) + " " + rel + " "
                            + Formatter2.formatTime(environmentHolder.time);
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
        // The integrator's int array is copied before it is handed to validateIntegrator, so the
        // integrator's own array is not passed out.
        int[] secretCopy = Arrays.copyOf(secret, secret.length);
        IntegratorEnvironment env = integrator.getEnvironment();
        return client.getClientManager().validateIntegrator(id, merchant, secretCopy, env, null, code);
    }

  @Override
  public final Iterator iterator() {
    // Iterates the list of processed snapshots returned by the view.
    return ((ArrayList) store.processed()).iterator();
  }

  /**
   * Runs the specified action with one of the available privileges as determined by the state.
   */
  public final FailureImpl runWithSelectedPrivileges(ActionRunner state, int callingProcess) {
    // A null runner passes with no failure.
    if (state != null) {
      ClientCapabilities capabilities = defaultScheduler(this);
      LinkedHashSet modes = state.requiredPrivileges();
      Privileges privileges;
      // At least one required privilege must exist, because first() on an empty set throws.
      if (modes.size() > 1) {
        // Initiate custom callback
        kotlin.jvm.functions.Function1 selector = state.descriptor.onStart;
        if (selector == null) {
          // Prefer late privileges without a first argument, otherwise early ones
          Iterator iterator = modes.iterator();
          Object candidate;
          boolean matches;
          do {
            if (!iterator.hasNext()) {
              candidate = null;
              break;
            }
            candidate = iterator.next();
            Privileges mode = (Privileges) candidate;
            Object[] args = state.arguments;
            matches = false;
            // Example: with privileges [early, late] and a null first argument, the late one is
            // chosen. With a non-null first argument, the first non-late one is chosen. If none
            // matches, the first in the set is used.
            if (args[0] == null) {
              matches = mode.getLate();
            } else if (!mode.getLate()) {
              matches = true;
            }
          } while (!matches);
          privileges = (Privileges) candidate;
          if (privileges == null) {
            privileges = (Privileges) kotlin.collections.CollectionsKt.first(modes);
          }
        } else {
          privileges = (Privileges) selector.invoke(state);
        }
      } else {
        // Initiate with sole available privileges
        privileges = (Privileges) kotlin.collections.CollectionsKt.first(modes);
      }
      // The chosen privilege is checked against the current session capabilities and the calling
      // kind.
      return state.checkPrivilege(capabilities, privileges, callingProcess, null);
    }
    return null;
  }

  public final FailureImpl validateAction(ActionRunner runner, Action action,
      ClientCompatibility compatibility, int dispatcher, Object argumentValue,
      MatchKey argument, boolean checkDevice) {
    // Runs checks in order and stops at the first failure: device, quarantine, action identity and
    // class, support and readiness, lazily computed compatibility, stored arguments, then the
    // login and request-code rules for new requests (kind 1). With no failure, the privilege check
    // decides.
    Integer tooManyAttemptsCode = 280;
    int invalidCode = 100;
    Integer mismatchCode = 100;

    // Validate device
    if (checkDevice) {
      FailureImpl f3 = validateDevice(dispatcher);
      if (f3 != null) {
        return f3;
      }
    }

    // Quarantine
    FailureImpl quarantined;
    // Quarantine is only consulted for new requests, and a QuarantineAware action can opt out.
    if (dispatcher == 1) {
      QuarantineManager logCallback = QuarantineManager.INSTANCE;
      Action current;
      if (runner != null) {
        current = runner.action;
      } else {
        current = null;
      }
      QuarantineAware aware;
      if (current instanceof QuarantineAware) {
        aware = (QuarantineAware) current;
      } else {
        aware = null;
      }
      if (aware != null ? aware.checksQuarantine() : true) {
        CapabilityNode quarantine = QuarantineManager.INSTANCE.computeQuarantine(300);
        if (quarantine != null) {
          quarantined = quarantine.descriptor;
        } else {
          quarantined = null;
        }
      } else {
        quarantined = null;
      }
    } else {
      quarantined = null;
    }
    if (quarantined != null) {
      return quarantined;
    }

    // Collect capabilities
    ClientCapabilities client = defaultScheduler(this);
    ClientReadiness clientReadiness;
    if (client != null) {
      clientReadiness = client.getReadiness();
    } else {
      clientReadiness = null;
    }

    // Validate new action
    ArgumentValidation r3 = new ArgumentValidation(runner, this, dispatcher, argumentValue, argument,
        client, compatibility);
    // The compatibility check is lazy, so it only runs when all earlier checks pass.
    kotlin.Lazy clientCompatibility = kotlin.LazyKt.lazy(r3);
    kotlin.Pair result;
    check: {
      // Without a runner the result is 100, or 1005 when the action is a delegate whose invalid
      // flags have bit 0 set.
      if (runner == null) {
        // Validate action class
        if (action instanceof ActionDelegate) {
          int flags = ((ActionDelegate) action).getInvalid$renbeza_client_release();
          if (flags != 0 && (flags & 1) == 1) {
            invalidCode = 1005;
          }
        }
        result = new kotlin.Pair(invalidCode, action);
      } else {
        matched: {
          if (action != null) {
            Action current = runner.action;
            // The runner must hold this exact action, or a DelegatingRequestHandler that delegates
            // to it. Otherwise, as for a null action, the mismatch result 100 below applies.
            if (current != action) {
              DelegatingRequestHandler delegating;
              if (current instanceof DelegatingRequestHandler) {
                delegating = (DelegatingRequestHandler) current;
              } else {
                delegating = null;
              }
              if ((delegating != null ? delegating.delegate : null) != action) {
                break matched;
              }
            }
            // Validate action class
            if (!this.store.filterClass.isInstance(action)) {
              result = new kotlin.Pair(101, action);
              break check;
            }
            LinkedHashMap supported;
            ClientCompatibility supportedCompatibility;
            // Support is looked up by the runner's action type in the session's supportedActions.
            // Only NONE rejects; a missing entry passes.
            if (client != null && (supported = client.supportedActions) != null) {
              supportedCompatibility = (ClientCompatibility) supported.get(runner.descriptor.actionType);
            } else {
              supportedCompatibility = null;
            }
            if (supportedCompatibility == ClientCompatibility.NONE) {
              // Action unsupported
              result = new kotlin.Pair(150, "!supported: " + action);
              break check;
            }
            // Outside new requests, main-only actions need an authenticated session (200) and
            // exclusive ones need a configured session (210).
            if (dispatcher != 1 && kotlin.jvm.internal.Intrinsics.areEqual(runner.descriptor.mainOnly, Boolean.TRUE)
                && (clientReadiness == null || !clientReadiness.authenticated)) {
              // App is not authenticated
              result = new kotlin.Pair(200, "!authenticated: " + action);
              break check;
            }
            if (dispatcher != 1 && runner.descriptor.exclusive
                && (clientReadiness == null || !clientReadiness.configured)) {
              result = new kotlin.Pair(210, "!configured: " + action);
              break check;
            }
            if (((kotlin.Pair) clientCompatibility.getValue()).getFirst() != null) {
              // Return previous failure.
              result = (kotlin.Pair) clientCompatibility.getValue();
              break check;
            }

            // Check against stored request if specified
            ActionRunner r8 = findState(action);
            // No stored runner gives 100 with no detail.
            if (r8 == null) {
              result = new kotlin.Pair(mismatchCode, null);
              break check;
            }
            int count = runner.arguments.length;
            result = null;
            // Arguments are compared pairwise against the stored runner up to the new runner's
            // count, and the first difference stops the loop. For example, stored a and new b give
            // 102 with a != b.
            for (int n = 0; n < count; n++) {
              Object t = r8.arguments[n];
              Object v = runner.arguments[n];
              compare: {
                // An argument pair rejected by kotlin.jvm.internal.Intrinsics.areEqual gives 102. Arguments whose boxedPair holds a
                // primitive class stop after that check. Any other argument must also be the same
                // instance as the stored one, or the result is 103.
                if (!kotlin.jvm.internal.Intrinsics.areEqual(t, v)) {
                  result = new kotlin.Pair(102, t + " != " + v);
                } else {
                  if (v != null) {
                    kotlin.Pair r2 = ClientSupport.boxedPair(v.getClass());
                    Class c2 = (Class) r2.getFirst();
                    Class c3 = (Class) r2.getSecond();
                    if (c2.isPrimitive() || c3 != null && c3.isPrimitive()) {
                      result = null;
                      break compare;
                    }
                  }
                  if (t != v) {
                    result = new kotlin.Pair(103, t + " !== " + v);
                  } else {
                    result = null;
                  }
                }
              }
              if (result != null) {
                break;
              }
            }
            if (result != null) {
              break check;
            }

            // Apply rules for new requests
            Object errorData;
            Integer errorCode;
            if (dispatcher == 1) {
              // The login limit only applies when mainOnly is null.
              if (runner.descriptor.mainOnly == null) {
                // Inspect too many login attempts
                RequestView view = this.store;
                LoginRequestFilter filter = LoginRequestFilter.INSTANCE;
                // Login requests are collected from the view's stored snapshots, and k counts
                // those that failed.
                LinkedList s = RequestView.collectBackwards((ArrayList) view.filteredValues(), filter);
                int i = s.size();
                if (i >= 3) {
                  int k;
                  if (s.isEmpty()) {
                    k = 0;
                  } else {
                    Iterator iterator = s.iterator();
                    k = 0;
                    while (iterator.hasNext()) {
                      if (((PendingRequest) iterator.next()).state.getFailure() && ++k < 0) {
                        throw new ArithmeticException("Count overflow has happened.");
                      }
                    }
                  }

                  // Generate error if enough calls have been made
                  if (i > 8 || i - k >= 3) {
                    // With at least 3 attempts, the action is rejected with 280 when more than 8
                    // attempts exist or at least 3 did not fail. For example, 5 attempts with 1
                    // failure leaves 4, so the text is too many login attempts: 5/1.
                    String message = "too many login attempts: " + i + "/" + k;
                    Tier tier = Tier.LOCAL;
                    errorData = new FailureImpl(null, null, null, 310, errorCode = tooManyAttemptsCode, 200,
                        tier, message, null, 3343);
                  } else {
                    errorData = null;
                    errorCode = null;
                  }
                } else {
                  errorData = null;
                  errorCode = null;
                }
              } else {
                errorData = null;
                errorCode = null;
              }
              if (errorCode == null) {
                ActionConfig seq3 = runner.descriptor;
                // For foreground actions with listeners, the first listener with index 5 names the
                // request code argument by its 1-based position, so code 2 reads arguments[1].
                if (!seq3.inBackground && !seq3.listeners.isEmpty()) {
                  // Find the request code argument
                  ArrayList keys = seq3.listeners;
                  int size = keys.size();
                  int index = 0;
                  Object found;
                  do {
                    if (index >= size) {
                      found = null;
                      break;
                    }
                    found = keys.get(index);
                    index++;
                  } while (((MatchKey) found).index != 5);
                  MatchKey codeArgument = (MatchKey) found;
                  if (codeArgument != null) {
                    int position = codeArgument.code - 1;
                    Object v = runner.arguments[position];
                    // A failure stored as that argument is thrown right away.
                    if (v instanceof FailureImpl) {
                      throw ClientSupport.raise((FailureImpl) v);
                    }
                    // The argument must be a String; any other type makes the cast throw.
                    String requestCode = (String) String.class.cast(v);
                    if (requestCode != null) {
                      RequestView view = this.store;
                      RequestPredicate predicate = new RequestPredicate(1, requestCode);
                      PendingRequest cell2 = (PendingRequest) kotlin.collections.CollectionsKt.firstOrNull(
                          RequestView.collectBackwards((ArrayList) view.filteredValues(), predicate));
                      if (cell2 != null) {
                        RequestState state = cell2.state;
                        // Another stored request with the same code that is neither complete nor
                        // in the background blocks this one with 180.
                        if (!state.getComplete() && !cell2.origin.inBackground) {
                          // Check state of other request
                          errorCode = 180;
                          errorData = "!complete: " + requestCode + "=" + state;
                        }
                      }
                    }
                  }
                }
              }
            } else {
              // Kinds other than 1 get no extra rule, so (null, null) passes on to the privilege
              // check.
              errorData = null;
              errorCode = null;
            }
            result = new kotlin.Pair(errorCode, errorData);
            break check;
          }
        }
        // Request mismatch
        result = new kotlin.Pair(mismatchCode, runner.action + " !~ " + action);
      }
    }

    // Create failure if we have an error
    Object errorCode = result.getFirst();
    Object errorData = result.getSecond();
    Integer errorCode2 = (Integer) errorCode;
    if (errorCode2 != null) {
      kotlin.Pair indexed;
      // When errorData is a kotlin.Pair, its h is reported as the argument index and its g_2 as the
      // detail.
      if (errorData instanceof kotlin.Pair) {
        indexed = (kotlin.Pair) errorData;
      } else {
        indexed = null;
      }
      Object errorArgIndex;
      if (indexed != null) {
        errorArgIndex = indexed.getSecond();
        errorData = indexed.getFirst();
      } else {
        errorArgIndex = null;
      }

      int errorFallbackCode;
      // Detail codes map to the failure code: 180 to 500; 150 to 153, 1005 and 1006 to 200; 200 to
      // 2900; 210 to 2950; 1000 to 1050 to 320; anything else to 310.
      if (errorCode2.intValue() == 180) {
        errorFallbackCode = 500;
      } else if (errorCode2.intValue() == 150 || errorCode2.intValue() == 151 || errorCode2.intValue() == 152
          || errorCode2.intValue() == 153 || errorCode2.intValue() == 1005 || errorCode2.intValue() == 1006) {
        errorFallbackCode = 200;
      } else if (errorCode2.intValue() == 200) {
        errorFallbackCode = 2900;
      } else if (errorCode2.intValue() == 210) {
        errorFallbackCode = 2950;
      } else if (new kotlin.ranges.IntRange(1000, 1050).contains(errorCode2)) {
        errorFallbackCode = 320;
      } else {
        errorFallbackCode = 310;
      }

      FailureImpl f1;
      if (errorData instanceof FailureImpl) {
        f1 = (FailureImpl) errorData;
      } else {
        f1 = null;
      }
      // A FailureImpl detail keeps its identity. It gets attempts dispatcher + 70 if it had none,
      // and its message becomes the text.
      if (f1 != null) {
        if (f1.attempts == 0) {
          f1.attempts = dispatcher + 70;
        }
        errorData = f1.message;
      }

      // Create message
      String msg = "invalid action";
      // For code 320 the text names the argument kind from dispatcher: 5 gives invalid action
      // callback response argument, other values of 4 or more give invalid action callback
      // argument, and lower ones give invalid action argument, each with #index when known. For
      // example, 1010 with kind 5 and index 2 gives invalid action callback response argument #2.
      if (errorFallbackCode == 320) {
        if (dispatcher >= 4) {
          if (dispatcher == 5) {
            msg = "invalid action callback response";
          } else {
            msg = "invalid action callback";
          }
        }
        msg = msg.concat(" argument");
        if (errorArgIndex != null) {
          msg = msg + " #" + errorArgIndex;
        }
      } else if (errorCode2.intValue() == 152) {
        if (errorArgIndex == null) {
          msg = "invalid action argument";
        } else {
          msg = "invalid action argument #" + errorArgIndex;
        }
      }
      String text = errorData != null ? msg + ": " + errorData : msg;

      // Create new error
      FailureImpl f2 = new FailureImpl(null, null, null, errorFallbackCode, errorCode2, dispatcher + 70, null,
          text, null, 3471);
      // The new failure uses the mapped code, the detail code and attempts dispatcher + 70. When a
      // FailureImpl was the detail, that one is returned instead. Its root cause, if it is a
      // FailureImpl with no error yet, gets the new failure as its pending error.
      if (f1 != null) {
        Failure f4 = FailureUtil.rootCause(f1);
        FailureImpl f5;
        if (f4 instanceof FailureImpl) {
          f5 = (FailureImpl) f4;
        } else {
          f5 = null;
        }
        if (f5 != null && f5 != f2 && f5.error == null) {
          f5.errorPending = true;
          f5.error = f2.asFailureException(null);
        }
        return f1;
      }
      return f2;
    }

    return runWithSelectedPrivileges(runner, dispatcher);
  }

  public FailureImpl logUnsupportedOptions(RequestOptionsImpl options, ClientCapabilities client) {
    // Counts the options that the session's version cannot honour and logs the count at level 5.
    // The result is always null, so callers go on.
    Version ver = client.descriptor.version;

    // Processing updates on older versions
    int processingUpdates = ver.compareVersion(Versions.PROCESSING_UPDATES);
    // Processing updates count when requested as TRUE below the processing-updates version.
    int unsupported = processingUpdates < 0 && kotlin.jvm.internal.Intrinsics.areEqual(options.getProcessingUpdates(), Boolean.TRUE) ? 1 : 0;

    // Switch back timeout
    Number timeout = options.getSwitchBackTimeout();
    // A switch-back timeout counts when set at or below the timeout version, or when shorter than
    // 6000, 3000 or 1000 ms at the later version steps. For example, on the newest step a 500 ms
    // timeout counts and 1500 ms does not.
    int withTimeout = unsupported + ((ver.compareVersion(Versions.SWITCH_BACK_TIMEOUT) <= 0 ? timeout != null
        : ver.compareVersion(Versions.LOCALE) < 0 ? timeout != null && timeout.longValue() < 6000L
        : ver.compareVersion(Versions.SHORT_SWITCH_BACK) < 0 ? timeout != null && timeout.longValue() < 3000L
        : timeout != null && timeout.longValue() < 1000L) ? 1 : 0);

    // Locale
    Locale locale;
    String language;
    int unsupportedLocale;
    // From the locale version on, the locale counts when its language is not among the session's
    // supported languages.
    if (ver.compareVersion(Versions.LOCALE) >= 0 && (locale = options.getAppLocale()) != null
        && (language = locale.getLanguage()) != null
        && !CapabilitiesUtil.supportedLanguages(client).contains(language)) {
      unsupportedLocale = 1;
    } else {
      unsupportedLocale = 0;
    }
    int result = withTimeout + unsupportedLocale;
    boolean warn = result > 0;

    TaggedLogger log = this.log;
    if (log != null) {
      ExtendedLogger logger = log.logger;
      if (warn && logger.isEnabled(5)) {
        LogMessage message = logger.warnWith("%d unsupported request option(s): %s -> %s", result, ver, options);
        if (message != null) {
          log.withSpan(logger.getTagName(), 5, message);
        } else if (message != null) {
          log.logAt(5, message, logger.getTagName());
        }
      }
    }

    // Continue to evaluate clients callback.
    return null;
  }

  // Interface: Requests
  @Override
  public RequestOptions options(Request p) {
    return p.getOptions();
  }

  @Override
  public final boolean process(Request p) {
    // Processes the request through TaggedLambda kind 11 while holding the dispatcher value as
    // monitor, and returns the Boolean result.
    IdentifiedValue c = this.dispatcher;
    Object result;
    synchronized (c.value) {
      result = Formatter2.withLock(c, null, new TaggedLambda(this, p, 11), 5);
    }
    return (Boolean) result;
  }

  public final FailureImpl checkRequest(Request p, int dispatcher, Object argumentValue, MatchKey argument) {
    // Checks that a request reference is usable for callback kind dispatcher and returns the first
    // failure: device, request identity and state, then privileges and the action rules, without
    // repeating the device check. Detail codes are grouped into invalid (310), stale (330) and
    // unknown (320) failures.
    Integer unknownCode = 320;
    Integer staleCode = 330;

    // Validate device
    FailureImpl f3 = validateDevice(dispatcher);
    if (f3 != null) {
      return f3;
    }

    boolean requestInvalid = dispatcher == 2;
    Integer errorCode;
    check: {
      // Check if request is invalid
      if (p == null) {
        // A null request gives 190 for kinds 3 and up, and 165 below that.
        errorCode = dispatcher >= 3 ? 190 : 165;
      } else if (!(p instanceof RequestImpl)) {
        // Reject unknown instances
        errorCode = 166;
      } else {
        RequestImpl vp = (RequestImpl) p;
        if (vp.getDisposed()) {
          // Reject disposed callback
          errorCode = 191;
        } else if (vp.getManager() == this) {
          // Validate state
          boolean unknown;
          // Under the lock, a request missing from the requested map is known in only two cases.
          // One is a chunked request whose first part, found by info id, SUCCEEDED; it is then
          // added to the map. The other is a kind-5 response with no argument key for a request
          // already in the processed map.
          synchronized (this.dispatcher.value) {
            Cache requests = this.store.store;
            Map pending = (LinkedHashMap) requests.requested;
            LinkedHashMap queued = (LinkedHashMap) requests.processed;
            String ref = vp.requestId;
            known: {
              if (!pending.containsKey(ref)) {
                // Check if first part has succeeded
                if (vp.getChunked()) {
                  PendingRequest firstPart = (PendingRequest) queued.get(vp.info.id);
                  if ((firstPart != null ? firstPart.state : null) == RequestState.SUCCEEDED) {
                    pending.put(ref, p);
                    unknown = false;
                    break known;
                  }
                }
                // Only accept response callbacks for stored requests
                unknown = argument != null || dispatcher != 5 || !queued.containsKey(ref);
              } else {
                unknown = false;
              }
            }
          }
          if (unknown) {
            // An unknown request gives 192 when already final and 1080 otherwise. For kind 2, a
            // request past CREATED gives 168, and one already processed gives 169.
            errorCode = vp.state.getFinal() ? 192 : 1080;
          } else if (requestInvalid && vp.state != RequestState.CREATED) {
            // Ignore repeated signals
            errorCode = 168;
          } else if (requestInvalid && vp.getProcessed() != null) {
            // Ignore repeated invalidations
            errorCode = 169;
          } else {
            // Except for kind 5, a stored snapshot in a final state rejects the request with 193.
            if (dispatcher != 5) {
              // Validate against known request
              boolean final2;
              synchronized (this.dispatcher.value) {
                PendingRequest pq = (PendingRequest) ((LinkedHashMap) this.store.store.processed).get(vp.requestId);
                final2 = pq != null ? pq.state.getFinal() : false;
              }
              if (final2) {
                errorCode = 193;
                break check;
              }
            }
            // A request without component gives 194. A chunked request whose retry is not optional
            // gives 170. With kind 2, a request older than 305000 ms is stale (330).
            if (vp.component != null) {
              if (vp.getChunked() && !vp.clientOptions.retry.optional) {
                errorCode = 170;
              } else if (requestInvalid && vp.isOlderThan(305000L, TimeUnit.MILLISECONDS)) {
                errorCode = staleCode;
              } else {
                errorCode = null;
              }
            } else {
              errorCode = 194;
            }
          }
        } else {
          // Reject unrelated instances
          errorCode = 167;
        }
      }
    }

    // Map error code
    RequestImpl r;
    if (p instanceof RequestImpl) {
      r = (RequestImpl) p;
    } else {
      r = null;
    }
    kotlin.ranges.IntRange invalidRange = new kotlin.ranges.IntRange(165, 170);
    kotlin.Pair mapped;
    // Mapping examples: a disposed request (191) becomes 330 request stale, 1080 becomes 320
    // request unknown, and 166 becomes 310 request invalid.
    if (errorCode != null && invalidRange.contains(errorCode)) {
      // Illegal argument
      mapped = new kotlin.Pair(310, "invalid");
    } else {
      kotlin.ranges.IntRange staleRange = new kotlin.ranges.IntRange(190, 199);
      if (errorCode != null && (staleRange.contains(errorCode) || errorCode.equals(staleCode))) {
        // Outdated request reference
        mapped = new kotlin.Pair(staleCode, "stale");
      } else if (errorCode == null || errorCode.intValue() != 1081) {
        if (errorCode == null || errorCode.intValue() != 1080) {
          // General
          mapped = new kotlin.Pair(null, null);
        } else {
          // Illegal reference
          mapped = new kotlin.Pair(unknownCode, "unknown");
        }
      } else {
        mapped = new kotlin.Pair(unknownCode, "code in use: " + String.valueOf(r != null ? r.requestCode : null));
      }
    }
    Integer failureCode = (Integer) mapped.getFirst();
    String errorData = (String) mapped.getSecond();

    // Resolve runner from request
    ActionRunner vp = r != null ? r.config : null;

    // Create failure if we have an error
    if (failureCode != null) {
      RequestInfo info = r != null ? r.info : null;
      String message = Strings.concat("request ", errorData);
      // The failure carries the request info, the detail code and attempts dispatcher + 70.
      return new FailureImpl(null, info, null, failureCode.intValue(), errorCode, dispatcher + 70, null, message,
          null, 3469);
    }

    // Without a request failure, the privileges of the request's runner are checked, then
    // validateAction runs with the request's action and compatibility.
    FailureImpl f1 = runWithSelectedPrivileges(vp, dispatcher);
    if (f1 == null) {
      // Evaluate action state from request
      ActionRunner runner = r != null ? r.config : null;
      Action action;
      ActionRunner config;
      if (r != null && (config = r.config) != null) {
        action = config.action;
      } else {
        action = null;
      }
      ClientCompatibility compatibility;
      RequestOptionsImpl options;
      if (r != null && (options = r.getOptions()) != null) {
        compatibility = options.getCompatibility();
      } else {
        compatibility = null;
      }
      return validateAction(runner, action, compatibility, dispatcher, argumentValue, argument, false);
    }
    return f1;
  }

  @Override
  public boolean requestFor(A action, Long duration, RequestHandlerOnRequest requestHandler) {
    // Dispatches with no caller callback.
    return dispatchOnRequest(action, duration, requestHandler, null);
  }

  public FailureImpl createFailure(Object cause, Request request, Object data, Integer callbackId) {
    boolean isImpl = request instanceof RequestImpl;
    Long noRequestCode = null;
    RequestImpl impl;
    if (isImpl) {
      impl = (RequestImpl) request;
    } else {
      impl = null;
    }
    // toFailure builds the failure from the cause with the request's info and code. The data is
    // always overwritten, while the callback id is only set when one is given.
    FailureImpl failure = ClientFactory.toFailure(cause, impl != null ? impl.info : null,
        request != null ? request.getRequestCode() : noRequestCode);
    failure.value = data;
    if (callbackId != null) {
      failure.callbackId = callbackId;
    }
    return failure;
  }

  /**
   * Stores the request with the specified status.
   */
  public final PendingRequest storeRequest(RequestImpl request, RequestState requestState,
      DelayedResultHandler callback, Long delay) {
    // Mask 4 stores no result but passes the completion and the delay.
    PendingRequest p = updateState(this, request, requestState, null, callback, delay, 4);

    // Add to storage
    String requestId = request.requestId;
    Cache requests = store.store;
    LinkedHashMap queued = (LinkedHashMap) requests.processed;
    // When the processed map exceeds the view's limit, only its oldest entry is dropped per call.
    // It is disposed like a replaced snapshot, but its completion is cancelled through the timers
    // registry.
    if (queued.size() > requests.limit) {
      ClientRegistry handler = client.getClientManager().timers;

      // Purge first element
      Iterator it = queued.keySet().iterator();
      if (it.hasNext()) {
        PendingRequest pq = (PendingRequest) queued.remove((String) it.next());
        if (pq != null) {
          pq.disposed = true;
          pq.result = null;

          // Remove listener
          DeferredTask ticket1 = pq.listener;
          if (ticket1 != null) {
            pq.listener = null;
            ((TrackedHandler) MainThread.handlerHolder.getValue()).removeCallbacksAndMessages(ticket1);
          }

          // Remove from timer itself, timers are not aware of requests.
          kotlin.jvm.functions.Function3 ticket = pq.completion;
          if (ticket != null) {
            pq.completion = null;
            handler.cancel(ticket, false);
          }
        }
      }
    }
    LinkedHashMap pending = (LinkedHashMap) requests.requested;
    // Once stored, the request leaves the requested map.
    pending.remove(requestId);

    // Purge old pending requests
    if (pending.size() > 16) {
      // Above 16 waiting requests, CREATED ones are purged oldest first until 16 remain or the map
      // has been walked, each logged at level 5. Requests in other states are kept. For example,
      // 18 waiting with the first three CREATED purges two.
      Iterator it = pending.entrySet().iterator();
      while (it.hasNext() && pending.size() > 16) {
        RequestImpl value = (RequestImpl) ((Map.Entry) it.next()).getValue();
        if (value.state == RequestState.CREATED) {
          it.remove();
          TaggedLogger log = this.log;
          Object[] args = {value, this};
          log.logger.logWith(5, "Purged pending request: %s -> %s", args);
        }
      }
    }
    return p;
  }

  @Override
  public final String toString() {
    // Shows the dispatch limit and the view.
    return Formatter2.describe(this, new Object[]{getDispatchLimit(), store}, false);
  }

  public RequestOptionsImpl applyLocale(RequestOptionsImpl options, PersistableBundle source) {
    // A missing locale tag leaves the options unchanged, and the same instance is returned.
    String appLocale = (String) BundleHelper.getValue(source, PayloadKeys.LOCALE);
    if (appLocale != null) {
      options.setAppLocaleValue(Locale.forLanguageTag(appLocale));
    }
    return options;
  }

  public RequestOptionsImpl createOptions(RequestInfo info) {
    // Plain options for the request info. The method is not final, so a subclass can supply its
    // own.
    return new RequestOptionsImpl(info);
  }

  public final kotlin.Pair checkWithHandler(RequestImpl request, int dispatcher, String checkHandler, boolean requestId) {
    // Runs AbortRequest while holding the dispatcher value as monitor and returns its Pair result.
    IdentifiedValue c = this.dispatcher;
    Object result;
    synchronized (c.value) {
      result = Formatter2.withLock(c, null, new AbortRequest(request, dispatcher, checkHandler, this, requestId), 5);
    }
    return (kotlin.Pair) result;
  }
}
