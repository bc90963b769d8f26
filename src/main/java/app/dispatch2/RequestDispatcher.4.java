package app.dispatch2;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.PersistableBundle;

import app.holder.StateHolder;
import app.logging.TaggedLogger;
import client.internal.ClientSupport;
import client.internal.Named;
import logging.ExtendedLogger;
import logging2.LogMessage;
import util.Formatter2;

import io.renbeza.client.Action;
import io.renbeza.client.Entity;
import io.renbeza.client.FailureException;
import io.renbeza.client.Manager;
import io.renbeza.client.Request;
import io.renbeza.client.RequestHandler;
import io.renbeza.client.RequestHandlerOnRequestOptions;
import io.renbeza.client.Requests;
import io.renbeza.client.meta.StatsOptions;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

public abstract class RequestDispatcher implements Manager, Requests, Named, LogSink {
    public final RenbezaClient client;
    public final TaggedLogger log;
    public final StateHolder config;
    public final RequestManager store;

    public final void resumeActivity(Request request, String reason) {
        ActiveRequest active;
        ComponentName activity2;
        String className = null;
        RequestOptionsImpl immutableOptions;
        StateHolder configuration = this.config;
        Context appContext = this.client.options.getApplication();
        if (request instanceof ActiveRequest) {
            active = (ActiveRequest) request;
        } else {
            active = null;
        }
        if (active != null && (immutableOptions = active.getOptions()) != null) {
            activity2 = immutableOptions.getActivityToResume();
        } else {
            activity2 = null;
        }
        if (activity2 != null) {
            // The recorded app tasks are searched only when the activity to resume passes this
            // package check against the application's own package. Otherwise control falls through
            // to launching the activity directly.
            if (g1.g.a(activity2.getPackageName(), appContext.getPackageName())) {
                LinkedHashMap<String, ActivityManager.AppTask> appTaskMap = new LinkedHashMap<>();
                Iterator it = configuration.getAppTasksSafe(reason).iterator();
                ActivityManager.AppTask next = null;
                // first task that shows the activity to resume on top, at its base or as its origin
                while (it.hasNext()) {
                    ActivityManager.AppTask recordedTask = (ActivityManager.AppTask) it.next();
                    ActivityManager.RecentTaskInfo recentTaskInfo = recordedTask.getTaskInfo();
                    // Tasks without task info or with no activities are skipped. A task matches if
                    // the activity is its top, base or original activity, and the first match
                    // wins.
                    if (recentTaskInfo != null && recentTaskInfo.numActivities != 0
                            && (g1.g.a(recentTaskInfo.topActivity, activity2)
                            || g1.g.a(recentTaskInfo.baseActivity, activity2)
                            || g1.g.a(recentTaskInfo.origActivity, activity2))) {
                        next = recordedTask;
                        break;
                    }
                }
                if (next == null && appTaskMap.size() == 1) {
                    next = (ActivityManager.AppTask) W0.i_2.i0(appTaskMap.values());
                }
                // The class name comes from the component itself, or else from the matched task's
                // base activity. Moving a task to front needs both a class name and a task.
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
                if (className != null && next != null) {
                    // Once the task is in front, the method returns whether or not the info log is
                    // enabled. Logging never decides the outcome.
                    next.moveToFront();
                    if (activeLogger == null || !activeLogger.isEnabled(4)) {
                        return;
                    }
                    LogMessage record = activeLogger.warnWith("%s__8901fab7809f08a243ee09dc5d35d8427fae0fa050842747d2c39c10a2f91a89__%s__1c004d06630578e7349964ccccdcfdba__%s__0ac9a58383cf4c1e2ca3db35edf56e4f__%s",
                            reason, "__6fcbfd569bbe1515f37037a1606ba5c4__", StateHolder.describeAppTask(next), className);
                    if (record != null) {
                        activeLogger.withSpan(activeLogger.getTagName(), 4, record);
                    } else if (record != null) {
                        activeLogger.logAt(4, record, activeLogger.getTagName());
                    }
                    return;
                }
                activeLogger.logWith(5, "%s__c59d32cb63411d767687f66d68a8ab295f71b79165e99eabc864b588cd30e60e__%s__1c004d06630578e7349964ccccdcfdba__%s",
                        reason, "__6fcbfd569bbe1515f37037a1606ba5c4__", className);
            }
            // This point is reached when the package check fails or no matching task was found. In
            // both cases the activity is started instead.
            ActiveRequest active3 = (ActiveRequest) request;
            RequestOptionsImpl immutableOptions2 = active3.getOptions();
            Boolean immutableFlag;
            // The flag is read while holding the options lock.
            synchronized (immutableOptions2) {
                immutableFlag = immutableOptions2.immutableFlag;
            }
            // A launch happens only when the immutable flag is not TRUE and the request is not
            // chunked. Otherwise nothing is resumed at all.
            if (!g1.g.a(immutableFlag, Boolean.TRUE) && !active3.getChunked()) {
                if (this.log != null && this.log.logger.isEnabled(2)) {
                    LogMessage record2 = this.log.logger.warnWith("Cannot move task to foreground, launching activity: %s -> %s", reason, request);
                    if (record2 != null) {
                        this.log.recordSpan(this.log.logger.getTagName(), 2, record2);
                    } else if (record2 != null) {
                        this.log.recordAt(2, record2, this.log.logger.getTagName());
                    }
                }
                Intent intent = new Intent();
                intent.setComponent(activity2);
                // The launched activity gets the launch time, the request id, the state name and
                // the token as extras. POS data is added only when present.
                intent.putExtra("RENBEZA_TIME", System.currentTimeMillis());
                intent.putExtra("RENBEZA_REQUEST_ID", active3.requestId);
                intent.putExtra("RENBEZA_REQUEST_STATE", active3.state.toString());
                intent.putExtra("RENBEZA_TOKEN", active3.getOptions().getToken());
                PersistableBundle posData = active3.getOptions().getPosData();
                if (posData != null) {
                    intent.putExtra("RENBEZA_POS_DATA", posData);
                }
                // These are FLAG_ACTIVITY_NEW_TASK and FLAG_ACTIVITY_SINGLE_TOP. The first is
                // needed because the launch goes through the application context rather than an
                // activity. The second reuses the activity if it is already on top.
                intent.addFlags(268435456);
                intent.addFlags(536870912);
                // A failed start is logged at level 5 and swallowed, so the caller gets no
                // exception.
                try {
                    appContext.startActivity(intent);
                } catch (Exception e) {
                    ActiveRequest activeRequest2 = active3;
                    this.log.recordError(5, e, "Cannot start activity to resume: %s -> %s", activeRequest2.requestId, activity2);
                    return;
                }
            }
        }
    }

    public final void dispatchRequestOptions(RequestHandlerOnRequestOptions handler, ActiveRequest request, RequestOptionsImpl options) {
        ExecStats execPhase = request.execPhase;
        ConcurrentLinkedDeque<Integer> callbacks = request.callbacks;
        // 310 identifies the request options callback in stats, in the callbacks set and in
        // failure reports.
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
                RequestOptionsTask callbackRunnable = new RequestOptionsTask(request, request, background, asyncHandler, globalId, handler, request, options, 2);
                Formatter2.dispatch(threadTag, fullName, callbackRunnable);
            } else if (request.getDisposed()) {
                TaggedLogger log2 = Dispatcher.getActiveLogger();
                if (log2 != null && log2.logger.isEnabled(5)) {
                    LogMessage record = log2.logger.errorWith(new IllegalStateException("!dispatch: " + globalId + " ~ " + request), "Cannot dispatch, disposed: %s ~ %s", globalId, request);
                    if (record != null) {
                        log2.recordSpan(log2.logger.getTagName(), 5, record);
                    } else if (record != null) {
                        log2.recordAt(5, record, log2.logger.getTagName());
                    }
                }
            } else {
                if (callbacks != null) {
                    // The id stays in the callbacks set while the handler runs and is removed in
                    // the finally block.
                    callbacks.add(callbackId);
                }
                long callbackStartTime = System.currentTimeMillis();
                try {
                    handler.onRequestOptions(request, options);
                } catch (Throwable error) {
                    // A throwing handler is stored as pending state marked as not handled. The
                    // finally block takes that state back so the stats event carries the error and
                    // raiseSuppressed can decide whether to rethrow.
                    Dispatcher.setPendingState(new V0.g(error, Boolean.FALSE));
                } finally {
                    V0.g state = Dispatcher.takePendingState();
                    Throwable localThrown = (Throwable) state.g_2;
                    boolean localHandled = (Boolean) state.h;
                    CallbackEvent event = new CallbackEvent(310, callbackStartTime, "exec", Boolean.valueOf(Dispatcher.isClientResumed()), background, localThrown);
                    execPhase.record(event);
                    callbacks.remove(callbackId);
                    asyncHandler.getExecStats().record(event);
                    Dispatcher.raiseSuppressed(310, localThrown, localHandled);
                }
            }
        } catch (Throwable error2) {
            // Any failure in the dispatch, including one rethrown by raiseSuppressed, ends the
            // request. An existing FailureException is reused, and any other error is wrapped as a
            // "request options" failure with callback id 310.
            Object[] objArr = {request, this};
            this.log.recordError(6, error2, "Dispatch request options raised exception: %s -> %s", objArr);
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

    public final void dispatchFinal(Long errorCode, ActiveRequest request, Object result) {
        RenbezaClient client2 = this.client;
        Long errorCode2 = errorCode;
        Action action = null;
        if (request != null) {
            action = request.config.action;
        }
        // The handler is the action itself if it is a RequestHandler. Otherwise the client-wide
        // handler is used, except for an ActionSession, which gets no final callback.
        RequestHandler handler = action instanceof RequestHandler ? (RequestHandler) action : null;
        if (handler == null && !(action instanceof ActionSession)) {
            handler = client2.options.getRequestHandler();
        }
        if (handler != null) {
            if (this.log != null && this.log.logger.isEnabled(2)) {
                LogMessage record = this.log.logger.warnWith("Request final: %s = %s -> %s", errorCode == null ? "no code" : errorCode2, request, this);
                if (record != null) {
                    this.log.recordSpan(this.log.logger.getTagName(), 2, record);
                } else if (record != null) {
                    this.log.recordAt(2, record, this.log.logger.getTagName());
                }
            }
            // 350 identifies the final callback.
            Integer callbackId = 350;
            try {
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
                        Formatter2.dispatch(threadTag, threadName.concat(!isOnLooper ? "!" : ""),
                                new RequestFinalTask(request, request, backgroundCallback, asyncHandler, globalId, handler, this, errorCode, request, result));
                    } else if (request.getDisposed()) {
                        TaggedLogger log2 = Dispatcher.getActiveLogger();
                        if (log2 != null && log2.logger.isEnabled(5)) {
                            IllegalStateException error = new IllegalStateException("!dispatch: " + globalId + " ~ " + request);
                            LogMessage record = log2.logger.errorWith(error, "Cannot dispatch, disposed: %s ~ %s", globalId, request);
                            if (record != null) {
                                log2.recordSpan(log2.logger.getTagName(), 5, record);
                            } else if (record != null) {
                                log2.recordAt(5, record, log2.logger.getTagName());
                            }
                        }
                    } else {
                        if (request.callbacks != null) {
                            request.callbacks.add(callbackId);
                        }
                        long callbackStartTime = System.currentTimeMillis();
                        try {
                            handler.onFinal(this, errorCode, request, result);
                        } catch (Throwable error2) {
                            // If storing the pending state throws, the stats are recorded here
                            // before rethrowing. Otherwise they are recorded once after the try.
                            try {
                                Dispatcher.setPendingState(new V0.g(error2, Boolean.FALSE));
                            } catch (Throwable throwable) {
                                V0.g state = Dispatcher.takePendingState();
                                Throwable thrown = (Throwable) state.g_2;
                                boolean handled = (Boolean) state.h;
                                CallbackEvent event = new CallbackEvent(350, callbackStartTime, "exec", Boolean.valueOf(Dispatcher.isClientResumed()), backgroundCallback, thrown);
                                request.execPhase.record(event);
                                request.callbacks.remove(callbackId);
                                asyncHandler.getExecStats().record(event);
                                Dispatcher.raiseSuppressed(350, thrown, handled);
                                throw throwable;
                            }
                        }
                        V0.g state2 = Dispatcher.takePendingState();
                        Throwable thrown2 = (Throwable) state2.g_2;
                        boolean handled2 = (Boolean) state2.h;
                        CallbackEvent event2 = new CallbackEvent(350, callbackStartTime, "exec", Boolean.valueOf(Dispatcher.isClientResumed()), backgroundCallback, thrown2);
                        request.execPhase.record(event2);
                        request.callbacks.remove(callbackId);
                        asyncHandler.getExecStats().record(event2);
                        Dispatcher.raiseSuppressed(350, thrown2, handled2);
                    }
                }
            } catch (Throwable error3) {
                TaggedLogger activeLogger = Dispatcher.getActiveLogger();
                if (activeLogger != null) {
                    activeLogger.recordFull(6, error3, "Suppressed %s callback exception: %s -> %s", Entity.POS, CallbackIdFormatter.formatCallbackId(callbackId), request);
                }
            }
        }
        if (request != null) {
            StatsOptions options = this.client.options.getStatsOptions();
            // A negative configured limit is clamped to 0, which makes any positive total duration
            // exceed it. Without a configured limit, the handler config's delayMillis is used. If
            // neither exists, the limit stays null.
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
            String handlerDescr = request.handler != null ? request.handler.toString() : null;
            // The first disposal time is kept, so a second final dispatch does not move it.
            if (request.disposedAt == null) {
                request.disposedAt = Long.valueOf(System.currentTimeMillis());
            }
            // References are dropped so the finished request holds no manager, options, cache or
            // handler. The handler's text is taken beforehand for the stats log.
            request.requestManager = null;
            request.initialOptions = null;
            request.capabilityCache = null;
            request.handler = null;
            request.detachChild(request);
            String[] kinds = ClientSupport.STATS_KINDS;
            // The first three stats kinds are frozen before the duration and levels are computed.
            for (int i = 0; i < 3; i++) {
                request.stateFor(kinds[i]).immutable = true;
            }
            // disposedAt is always set by now. The total is disposedAt minus created, for example
            // 1700 - 1000 = 700 ms.
            Long totalDuration = request.disposedAt != null ? Long.valueOf(request.disposedAt.longValue() - request.created) : null;
            long totalDurationMillis = totalDuration != null ? totalDuration.longValue() : 0;
            // raised to warning level without a limit or when the limit is exceeded
            boolean showStats = limitTotal == null || totalDurationMillis > limitTotal.longValue();
            String[] strArr = ClientSupport.STATS_KINDS;
            for (int i = 0; i < 3; i++) {
                String kind2 = strArr[i];
                ExecStats stats = request.stateFor(kind2);
                stats.immutable = true;
                TaggedLogger activeLogger2 = client2.getLogger();
                boolean warn = stats.warn > 0;
                // The level is 5 if the kind has warnings, 3 if it recorded callbacks, and 2
                // otherwise. Any warning also raises the summary to level 5.
                int level = warn ? 5 : stats.count > 0 ? 3 : 2;
                if (activeLogger2 != null && activeLogger2.logger.isEnabled(level)) {
                    LogMessage record2 = activeLogger2.logger.warnWith("Request %s callback %s stats: %s -> %s: %s", Entity.POS, stats.name, stats, handlerDescr, request);
                    if (record2 != null) {
                        activeLogger2.recordSpan(activeLogger2.logger.getTagName(), level, record2);
                    } else if (record2 != null) {
                        activeLogger2.recordAt(level, record2, activeLogger2.logger.getTagName());
                    }
                }
                showStats = showStats || warn;
            }
            TaggedLogger activeLogger3 = client2.getLogger();
            int level2 = showStats ? 5 : 4;
            if (activeLogger3 != null && activeLogger3.logger.isEnabled(level2)) {
                String createdAt = Formatter2.formatTime(request.created);
                Number processed = request.getProcessed();
                String processedAt = processed != null ? Formatter2.formatTime(processed.longValue()) : null;
                // A missing duration or obtain time is logged as 0 ms.
                Long duration = request.duration != null ? request.duration.longValue() : 0L;
                long obtainTime = request.obtainTime != null ? request.obtainTime.longValue() : 0L;
                LogMessage record3 = activeLogger3.logger.warnWith("Request stats: (created, processed, duration, duration-total, duration-obtain, state) = (%s, %s, %dms, %dms, %dms, %s)",
                        createdAt, processedAt, duration, totalDurationMillis, obtainTime, request.state, request);
                if (record3 != null) {
                    activeLogger3.recordSpan(activeLogger3.logger.getTagName(), level2, record3);
                } else if (record3 != null) {
                    activeLogger3.recordAt(level2, record3, activeLogger3.logger.getTagName());
                }
            }
        }
    }
}
