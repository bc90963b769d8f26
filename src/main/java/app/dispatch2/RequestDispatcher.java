package app.dispatch2;

import android.os.Handler;
import android.os.Looper;

import callbacks.LockTask;
import callbacks.ScheduledTask;
import common.LazyCache;
import common.LogSeparator;
import common.Pair2;
import client.internal.IdentifiedValue;
import core.IndexedFunction;
import core.Locks;
import client.internal.Named;
import core.TimeoutToken;
import functions.NoArgFunction;
import functions.SampleFunction;
import functions.UnaryFunction;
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
import lang.Objects2;
import lang.ValueRef;
import app.logging.TaggedLogger;
import model.Descriptor;
import requests.RequestTable;
import app.transaction2.ClientConnector;
import sources.SourceFactory;
import app.holder.StateHolder;
import support.ConnectorPool;
import text.StringUtils;

// Base class that routes client requests to their handlers and tracks the state of each request.
public abstract class RequestDispatcher implements Manager, Requests, Named, Disposable2 {
    public final RequestManager store;
    public final RenbezaClient client;
    public final StateHolder config;
    public final TaggedLogger log;
    public final IdentifiedValue dispatcher;
    public final String label;
    public final ConcurrentHashMap cache;
    public final LazyCache limiter;

    public RequestDispatcher(RequestManager manager) {
        this.store = manager;
        this.label = manager.label;
        this.client = manager.client;
        this.dispatcher = manager.dispatcher;
        this.log = client.getLog().withTag(this.label);
        this.config = new StateHolder(new ClientContext(this.client));
        IndexedFunction initializer = new IndexedFunction(13, this);
        this.limiter = new LazyCache(initializer, null);
        ConcurrentHashMap map = new ConcurrentHashMap<>(8, 1.0F);
        this.cache = map;
    }

    /**
     * Set bits in i mean "use the default": bit 2 drops sampleFunction and bit 4 drops l, so i = 6
     * keeps neither. The map keeps insertion order, and a re-put key keeps its original slot.
     */
    public static Pair2 putRequest(RequestDispatcher requestDispatcher, RequestInfo requestInfo, SampleFunction sampleFunction, Long l, int i) {
        SampleFunction function1 = (i & 2) != 0 ? null : sampleFunction;
        Long l2 = (i & 4) != 0 ? null : l;
        AbstractMap linkedTable = (LinkedHashMap) requestDispatcher.store.config.entries;
        ClientRegistry registry = requestDispatcher.client.getClientManager().registry;
        RequestInfo newInfo = null;
        // A final request whose config allows removal leaves the table. Otherwise put replaces any
        // earlier entry under the same name. Either way the entry that was there is returned and
        // torn down below.
        RequestInfo oldInfo = requestInfo.state.getFinal() && requestInfo.config.allowRemove
                ? (RequestInfo) linkedTable.remove(requestInfo.requestName)
                : (RequestInfo) linkedTable.put(requestInfo.requestName, requestInfo);
        if (oldInfo != null) {
            // The replaced entry is disposed, loses its result, has its timeout callbacks
            // cancelled on the main handler and has its completion released. A stale entry can
            // then never fire after its replacement.
            oldInfo.disposed = true;
            oldInfo.result = null;
            TimeoutToken listener = oldInfo.listener;
            if (listener != null) {
                oldInfo.listener = null;
                ((MainHandler) MainThread.handlerHolder.getValue()).removeCallbacksAndMessages(listener);
            }
            SampleFunction callback = oldInfo.completion;
            if (callback != null) {
                oldInfo.completion = null;
                registry.release(callback, false);
            }
        }
        if (function1 != null) {
            requestInfo.completion = function1;
            // If the completion reports done right away, it is released at once and no timeout is
            // scheduled. Otherwise it stays pending until the "rt:" timeout task runs after l2.
            if (((Boolean) function1.invoke(registry.current(), Boolean.FALSE, Boolean.TRUE)).booleanValue()) {
                registry.release(function1, false);
                requestInfo.listener = null;
            } else {
                registry.pending.add(function1);
                MainThread instance = MainThread.INSTANCE;
                requestInfo.listener = MainThread.schedule(l2, null, "rt:" + requestInfo.requestId, new ScheduledTask(requestInfo, registry, 3));
            }
        }
        // The second value is the entry this one replaced or removed, or null for a first insert.
        return new Pair2(requestInfo, oldInfo != null ? oldInfo : newInfo);
    }

    @Override
    public final Processed processed(String str) {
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

    /**
     * Bits 4, 8 and 16 of i drop obj, sampleFunction and l. State, count and duration change only
     * while the request is not yet final. After that only obj is refreshed in the table.
     */
    public static RequestInfo updateState(RequestDispatcher requestDispatcher, ActiveRequest activeRequest, RequestState requestState, Object obj, SampleFunction sampleFunction, Long l, int i) {
        Object obj2 = (i & 4) != 0 ? null : obj;
        SampleFunction sampleFunction2 = (i & 8) != 0 ? null : sampleFunction;
        Long l2 = (i & 16) != 0 ? null : l;
        if (!activeRequest.state.getFinal()) {
            activeRequest.state = requestState;
            if (activeRequest.isBackgroundBlocked(true)) {
                // The background count rises on PROCESSING and falls on any final state except
                // NOT_PROCESSED. It is clamped at 0, so an extra final update cannot drive it
                // negative.
                if (requestState == RequestState.PROCESSING) {
                    requestDispatcher.store.config.count++;
                } else if (requestState.getFinal() && requestState != RequestState.NOT_PROCESSED) {
                    RequestTable holder = requestDispatcher.store.config;
                    int n = holder.count - 1;
                    if (n < 0) {
                        n = 0;
                    }
                    holder.count = n;
                }
            }
            // Duration is measured once, on the first complete state, from the processed
            // timestamp. Later updates keep that first value.
            if (requestState.getComplete() && activeRequest.duration == null) {
                Number processed = activeRequest.getProcessed();
                if (processed != null) {
                    activeRequest.duration = System.currentTimeMillis() - processed.longValue();
                }
            }
        }
        ActiveRequest active = activeRequest;
        // Mask 8 sets neither bit 2 nor bit 4, so the completion and timeout passed in are
        // forwarded unchanged.
        Pair2 pair = putRequest(requestDispatcher, new RequestInfo(active.info, active.config, active.requestCode, active.state, active.duration, active.clientOptions, obj2, active.processedAt, active.finishPhase, active.waitPhase), sampleFunction2, l2, 8);
        RequestInfo first = (RequestInfo) pair.first;
        RequestInfo second = (RequestInfo) pair.second;
        RequestState state;
        // From here on the new state is final or COMPLETED.
        if ((first == null || (state = first.state) == null || !state.getFinal())
                && (first != null ? first.state : null) != RequestState.COMPLETED) {
            return first;
        }
        // If the replaced entry was already final or COMPLETED, the finish hook has already run.
        // Returning early makes onFinished fire at most once per transition.
        if (second != null) {
            RequestState previousState = second.state;
            if (previousState != null && previousState.getFinal()) {
                return first;
            }
        }
        if ((second != null ? second.state : null) != RequestState.COMPLETED) {
            if (active.optionsResolved) {
                active.getOptions().setFlag(2, false);
            }
            UnaryFunction callback = active.definition.hooks.onFinished;
            TaggedLogger log = requestDispatcher.log;
            if (callback != null) {
                try {
                    // Exceptions from the hook are logged and swallowed, so a failing hook cannot
                    // block the state update that already happened.
                    callback.invoke(active);
                    return first;
                } catch (Throwable invoke) {
                    if (log != null) {
                        log.writeFormatted(5, invoke, "__cac53ae6dd7656b70bb0a132c5db0a33f47942d890a36d3b3a6ba73d6a617711__%s",
                                invoke.toString());
                    }
                    return first;
                }
            }
        }
        return first;
    }

    public static CapabilitiesSource defaultScheduler(RequestDispatcher requestDispatcher) {
        requestDispatcher.client.getClientManager();
        ConnectorPool pool = ClientConnector.pool;
        return SourceFactory.currentSource();
    }

    public static void dispatchAction(RequestDispatcher requestDispatcher, Action action, CapabilitiesSource capabilitiesSource, Long l, Object obj, int i) {
        // Bit 2 drops capabilitiesSource. Bit 32 becomes the final flag, so the boolean comes only
        // from the mask.
        requestDispatcher.dispatch(action, (i & 2) != 0 ? null : capabilitiesSource, l, obj, (i & 32) != 0);
    }

    public static void dispatchRequest(RequestDispatcher requestDispatcher, Request request, Object obj, Object obj2, boolean z, Integer num, boolean z2, int i) {
        // Bit 2 drops obj and bit 16 drops num. Bit 32 supplies the sixth argument, and bit 64
        // forces z2 to false.
        requestDispatcher.handleFailure(request, (i & 2) != 0 ? null : obj, obj2, z, (i & 16) != 0 ? null : num, (i & 32) != 0, (i & 64) != 0 ? false : z2);
    }

    /**
     * Bits 8, 16 and 32 of i drop code, obj and descriptor. dispatchSafely passes 48, which keeps
     * the code and drops the other two.
     */
    public static ErrorInfo createExceptionFailure(RequestDispatcher requestDispatcher, ActiveRequest activeRequest, String name, Throwable throwable, Integer code, Object obj, Descriptor descriptor, int i) {
        Throwable cause = throwable;
        Descriptor descriptor1 = null;
        Integer code1 = (i & 8) != 0 ? null : code;
        Object obj2 = (i & 16) != 0 ? null : obj;
        if ((i & 32) == 0) {
            descriptor1 = descriptor;
        }
        String message = throwable.getMessage();
        // Exceptions about the calling thread get their own failure code.
        int failureCode = 310;
        // A blank or null message keeps code 310.
        if (message != null && !StringUtils.isBlank(message)) {
            String[] markers = {"on the main thread", "from main thread", "original thread"};
            for (int index = 0; index < 3; index++) {
                if (StringUtils.contains(message, markers[index], false)) {
                    failureCode = 315;
                    break;
                }
            }
        }
        // With a code the detail reads "<callback name> = <descriptor - throwable>", or the bare
        // cause when there is no descriptor. Without a code it is the descriptor form or the
        // throwable itself.
        Object detail = code1 != null
                ? RenbezaLog.INSTANCE.callbackName(code1, true) + " = "
                + String.valueOf(descriptor1 == null ? (Object) cause : (Object) (descriptor1 + " - " + throwable))
                : descriptor1 != null ? descriptor1 + " - " + throwable : cause;
        int category = failureCode == 310 ? 990 : 131;
        Tier tier = Tier.LOCAL;
        String text = Entity.POS + " " + name + " raised exception: " + detail;
        return requestDispatcher.createFailure(new ErrorInfo(null, null, null, failureCode, Integer.valueOf(category), 80, tier, text, throwable, 2319), activeRequest, obj2, code1);
    }

    public static ErrorInfo createRequestFailure(RequestDispatcher requestDispatcher, Request request, int i, int i2) {
        // Bit 2 of i2 replaces i with 2.
        if ((i2 & 2) != 0) {
            i = 2;
        }
        int i3 = i;
        int i4 = i3;
        return requestDispatcher.checkRequest(request, i4, null, null);
    }

    public static ErrorInfo createFailureDefault(RequestDispatcher requestDispatcher, Object obj, ActiveRequest activeRequest, Object obj2, int i) {
        ActiveRequest active = (i & 2) != 0 ? null : activeRequest;
        Object obj3 = (i & 4) != 0 ? null : obj2;
        return requestDispatcher.createFailure(obj, active, obj3, null);
    }

    public final Handler getHandler(Request request) {
        Handler handler2;
        Action action = null;
        ActiveRequest active2 = request instanceof ActiveRequest ? (ActiveRequest) request : null;
        // The resolved handler is cached on an ActiveRequest. Other requests resolve with a null
        // action on every call.
        if (active2 != null && (handler2 = active2.handler) != null) {
            return handler2;
        }
        Handler handler26 = this.resolveHandler(active2 == null ? action : active2.definition.action);
        if (active2 != null) {
            active2.handler = handler26;
        }
        return handler26;
    }

    /**
     * Returns a request only when dispatchOnRequest captured one and a result was wanted. A direct
     * run or a queued post returns null.
     */
    public final Request tryRequest(Callback callback, Long l, Boolean bool, RequestHandlerOnRequestOptions options) {
        Callback action = callback;
        Handler handler = this.resolveHandler(action);
        int queued = 0;
        boolean wantsResult = bool != null;
        int handled;
        if (wantsResult) {
            DispatchTask task = new DispatchTask(handler, action, this, action, l);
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
            handled = (ran != null ? ran.booleanValue() : false) ? 1 : 0;
        } else {
            handled = 0;
        }
        if (handled == 0) {
            if (wantsResult) {
                TrackedHandler tracked = handler instanceof TrackedHandler ? (TrackedHandler) handler : null;
                if (tracked != null ? tracked.canPost() : true) {
                    ThreadLocal current = Dispatcher.current;
                    // A null result from runOn means the task was posted, and nothing more is done
                    // here.
                    if (Dispatcher.runOn(handler, null, null, new DispatchTask(action, handler, this, action, l)) == null) {
                        queued = 1;
                    }
                }
            }
            if (queued == 0) {
                String threadName = Thread.currentThread().getName();
                long currentTimeMillis = System.currentTimeMillis();
                ValueRef reference = new ValueRef();
                // The capture writes the created request into reference. The LockTask then runs
                // under the action's lock before that value is returned.
                if (dispatchOnRequest(action, l, new RequestCapture(reference, wantsResult, action, options, bool, currentTimeMillis, this, threadName), null) && wantsResult) {
                    Locks.withLock(action.getLock$renbeza_client_release(), new LockTask(this, action, threadName, 2));
                    return (Request) reference.value;
                }
            }
        }
        return null;
    }

    public final void scheduleRetry(ErrorInfo errorInfo, boolean z, long j) {
        ScheduleCache cache2 = ScheduleCache.INSTANCE;
        CapabilitiesSource source = defaultScheduler(this);
        Long window = 30L;
        Long shortSpan = 10000L;
        Long longSpan = 20000L;
        Integer quickRetryCount = 5;
        Integer failedCount = 0;
        Long zero = 0L;
        ErrorInfoDetail detail = errorInfo.detail;
        Terminal primaryTerminal = detail.primary;
        ScheduleCache.lastReported = j;
        // putIfAbsent makes concurrent callers for the same primary terminal share one tracker.
        ConcurrentHashMap concurrentTable = ScheduleCache.trackers;
        Object obj = concurrentTable.get(primaryTerminal);
        if (obj == null) {
            obj = new RateTracker(j, primaryTerminal);
            Object existing = concurrentTable.putIfAbsent(primaryTerminal, obj);
            if (existing != null) {
                obj = existing;
            }
        }
        RateTracker tracker = (RateTracker) obj;
        Terminal key = detail.secondary;
        long currentTimeMillis = System.currentTimeMillis();
        // Both timestamp lists and the pending count are updated under the tracker lock, so
        // snapshot sees them consistently.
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
        // Failures that are not local and not code 430 are recorded for rate tracking but never
        // reported.
        if (!primaryTerminal.tier.getLocal() && primaryTerminal.code != 430) {
            return;
        }
        // Only priorities below 200 are raised. Since the raise is 200, a boosted error is not
        // boosted again.
        if (errorInfo.priority < 200) {
            int type = primaryTerminal.code;
            LogSeparator limits;
            if (type == 10 || type == 200) {
                limits = new LogSeparator(window, 30000L, 1);
            } else if (type == 120) {
                limits = new LogSeparator(window, longSpan, 3);
            } else if (type == 310 || type == 315) {
                // Example: code 310 uses a window of 15, a minimum span of 10000 and a count of 5.
                // More than 5 entries spread over less than 10000 add 200 to the priority.
                limits = new LogSeparator(15L, shortSpan, quickRetryCount);
            } else if (type == 320 || type == 330) {
                limits = new LogSeparator(5L, shortSpan, 10);
            } else if (type == 410) {
                Failure localFailure = FailureUtil.rootCause(errorInfo);
                boolean remoteCode65 = false;
                // A 410 is tracked for bursts only when z is false and its root cause came from a
                // non-local tier with detailed code 65. Otherwise all limits are zero and no boost
                // applies.
                if (!z && localFailure != null) {
                    Tier localTier = localFailure.getOrigin();
                    if (localTier != null && !localTier.getLocal()) {
                        Integer localDetailedCode = localFailure.getDetailedCode();
                        remoteCode65 = localDetailedCode != null && localDetailedCode.intValue() == 65;
                    }
                }
                limits = remoteCode65 ? new LogSeparator(10L, longSpan, 4) : new LogSeparator(zero, zero, failedCount);
            } else if (type == 430) {
                limits = new LogSeparator(Long.valueOf(3L), Long.valueOf(12000L), quickRetryCount);
            } else {
                limits = new LogSeparator(zero, zero, failedCount);
            }
            long windowLength = ((Number) limits.first).longValue();
            long minSpan = ((Number) limits.second).longValue();
            int maxCount = ((Number) limits.third).intValue();
            // Raise the priority when failures of this kind come in a burst.
            if (windowLength > 0L) {
                TimeUnit localUnit = TimeUnit.MINUTES;
                LogSeparator snapshot = tracker.snapshot(windowLength);
                long span = ((Number) snapshot.second).longValue();
                int bonus = ((Number) snapshot.third).intValue() > maxCount && span < minSpan ? 200 : 0;
                errorInfo.priority += bonus;
            }
        }
        ScheduleCache.report(errorInfo, source);
    }

    /**
     * Any throwable from function0 is caught and turned into a failure for this request. It is
     * never rethrown.
     */
    public final void dispatchSafely(ActiveRequest activeRequest, CallbackCallback callbackCallback, NoArgFunction function0) {
        try {
            function0.invoke();
            return;
        } catch (Throwable throwable) {
            Integer code;
            if (callbackCallback != null) {
                code = callbackCallback.code;
            } else {
                ThreadLocal current = Dispatcher.current;
                // Without a callback, the code of the callback currently being dispatched on this
                // thread is used.
                code = Dispatcher.currentCallback();
            }
            String valueFor2 = RenbezaLog.INSTANCE.callbackName(code, true);
            String str = valueFor2 == null ? "callback" : valueFor2;
            Object[] objArr = new Object[3];
            objArr[0] = str;
            objArr[1] = activeRequest;
            objArr[2] = this;
            this.log.write(6, throwable, "Dispatch %s raised exception: %s -> %s", objArr);
            // A FailureException is passed through unchanged. Anything else is wrapped as an
            // exception failure carrying the callback code.
            Object failureException = throwable instanceof FailureException ? (FailureException) throwable : null;
            Object createExceptionFailure = failureException == null
                    ? createExceptionFailure(this, activeRequest, str, throwable, code, null, null, 48)
                    : failureException;
            if (callbackCallback != null) {
                callbackCallback.fail(activeRequest, createExceptionFailure);
            } else {
                // Mask 98 drops obj, sets the sixth flag and forces z2 to false, while the
                // callback code is kept.
                dispatchRequest(this, activeRequest, null, createExceptionFailure, false, code, false, 98);
            }
            return;
        }
    }
}
