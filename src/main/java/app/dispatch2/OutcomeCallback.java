/*
 * Receives a map outcome, releases the manager's holds, and hands a successful result to a new
 * task on the thread handler. A failed outcome is delivered to the stored dispatcher instead. That
 * happens either on a new named thread, or inline on the current async handler, where the run is
 * timed and recorded in the handler's exec stats. Anything thrown on the failure path is caught
 * and logged as a suppressed callback exception rather than passed back to the caller.
 */
package app.dispatch2;

import android.content.Context;
import android.os.Handler;

import io.renbeza.client.CallerCallback;
import io.renbeza.client.ClientUtil;
import io.renbeza.client.Entity;
import io.renbeza.client.Failure;
import io.renbeza.client.Outcome;
import io.renbeza.client.RenbezaOnTargets;

import java.util.Map;

import app.logging.TaggedLogger;
import app.model.ClientLambda;
import client.internal.Disposable;
import logging.ExtendedLogger;
import logging2.LogMessage;
import format.Formatter2;
import kotlin.Pair;

public final class OutcomeCallback implements CallerCallback {
    public final ClientManagerImpl clientManager;
    public final CallbackDispatcher callback;
    public final LooperHandler threadHandler;
    public final RenbezaOnTargets targets;
    public final Context context;
    public final ClientLambda clientLambda;

    public OutcomeCallback(ClientManagerImpl clientManager, CallbackDispatcher callback, LooperHandler threadHandler,
            RenbezaOnTargets targets, Context context, ClientLambda clientLambda) {
        this.clientManager = clientManager;
        this.callback = callback;
        this.threadHandler = threadHandler;
        this.targets = targets;
        this.context = context;
        this.clientLambda = clientLambda;
    }

    @Override
    public final void invoke(Object obj, Failure failure) {
        // Wraps obj and failure as an outcome typed to Map before anything else runs.
        Outcome outcome = ClientUtil.outcomeOf(Map.class, obj, failure);
        // Release with 62 happens on every path, before the result is inspected.
        clientManager.releaseAll(62);
        Object result = outcome.getResult();
        CallbackDispatcher callback = this.callback;
        // Success needs both a non-null result and no failure. Every other case, including a null
        // result without a failure, takes the failure path below.
        if (result != null && outcome.getFailure() == null) {
            Map resultNonNull = (Map) outcome.getResultNonNull();
            ThreadLocal state = Dispatcher.threadState;
            ClientLambda lambda = clientLambda;
            RenbezaOnTargets targets = this.targets;
            Context context = this.context;
            app.action.CallbackDispatcher task = new app.action.CallbackDispatcher(targets, context, resultNonNull, lambda, callback, 1);
            // The task carries the targets, context, result map, lambda and dispatcher, and is
            // queued through dispatchOn with 5.
            Dispatcher.dispatchOn(threadHandler, 5, null, task);
            return;
        }
        ThreadLocal state = Dispatcher.threadState;
        try {
            Integer callbackId = Dispatcher.getCurrentId();
            // A failure can only be delivered inside a callback that has a current id. Without
            // one, the IllegalStateException is caught below and logged.
            if (callbackId == null) {
                throw new IllegalStateException("!callback");
            }
            int id = callbackId;
            String label = CallbackIdFormatter.formatter.format(callbackId, true);
            Handler handler = Dispatcher.getCurrentHandler();
            // offHandler is stored with each recorded run and marks calls made off the handler
            // thread.
            boolean onHandler = Dispatcher.isHandlerThread(handler);
            boolean offHandler = !onHandler;
            AsyncHandler asyncHandler;
            if (handler instanceof AsyncHandler) {
                asyncHandler = (AsyncHandler) handler;
            } else {
                asyncHandler = null;
            }
            // Without an AsyncHandler, or with thread naming on, delivery moves to a new thread
            // named after the id and the handler, defaulting to "renbeza-thread". The name gets a
            // "!" suffix when not called on the handler thread.
            if (asyncHandler == null || asyncHandler.getThreadNaming()) {
                String threadId = String.valueOf(id);
                String name;
                if (asyncHandler == null || (name = asyncHandler.getName()) == null) {
                    name = "renbeza-thread";
                }
                Formatter2.startThread(threadId, name.concat(!onHandler ? "!" : ""),
                        new DispatchTask5(outcome, null, id, offHandler, asyncHandler, label, callback));
                return;
            }
            // Past the thread branch, asyncHandler is non-null, which the exec stats calls below
            // rely on.
            Disposable disposable;
            if ((Object) outcome instanceof LogSink) {
                disposable = (LogSink) (Object) outcome;
            } else {
                disposable = null;
            }
            // A disposed outcome is not delivered. Instead it is logged at level 5 with an
            // exception naming the label and the outcome.
            if (disposable == null || !disposable.getDisposed()) {
                long startedAt = System.currentTimeMillis();
                try {
                    // The dispatcher receives no result, only the outcome's failure.
                    callback.invoke(null, outcome.getFailure());
                } catch (Throwable error) {
                    try {
                        ThreadLocal current = Dispatcher.threadState;
                        Boolean handled = Boolean.FALSE;
                        // A throw from the callback is stored as pending state with a false flag,
                        // so the record and raiseSuppressed below receive that error.
                        Dispatcher.setPendingState(new Pair(error, handled));
                    } catch (Throwable inner) {
                        ThreadLocal current = Dispatcher.threadState;
                        Pair pending = Dispatcher.takePendingState();
                        Throwable thrown = (Throwable) pending.getFirst();
                        boolean pendingFlag = (Boolean) pending.getSecond();
                        Boolean resumed = Dispatcher.isClientResumed();
                        CallbackRecord record = new CallbackRecord(id, startedAt, "exec", resumed, offHandler, thrown);
                        asyncHandler.getExecStats().add(record);
                        Dispatcher.raiseSuppressed(id, thrown, pendingFlag);
                        throw inner;
                    }
                    Pair pending = Dispatcher.takePendingState();
                    Throwable thrown = (Throwable) pending.getFirst();
                    boolean pendingFlag = (Boolean) pending.getSecond();
                    Boolean resumed = Dispatcher.isClientResumed();
                    CallbackRecord record = new CallbackRecord(id, startedAt, "exec", resumed, offHandler, thrown);
                    asyncHandler.getExecStats().add(record);
                    Dispatcher.raiseSuppressed(id, thrown, pendingFlag);
                    return;
                }
                // On a normal return the pending state is taken in the same way, so each delivered
                // run adds one record stamped with startedAt.
                Pair pending = Dispatcher.takePendingState();
                Throwable thrown = (Throwable) pending.getFirst();
                boolean pendingFlag = (Boolean) pending.getSecond();
                Boolean resumed = Dispatcher.isClientResumed();
                CallbackRecord record = new CallbackRecord(id, startedAt, "exec", resumed, offHandler, thrown);
                asyncHandler.getExecStats().add(record);
                Dispatcher.raiseSuppressed(id, thrown, pendingFlag);
                return;
            }
            TaggedLogger taggedLogger = Dispatcher.getLogger();
            if (taggedLogger != null) {
                ExtendedLogger extendedLogger = taggedLogger.logger;
                if (extendedLogger.isEnabled(5)) {
                    String detail = "!dispatch: " + label + " ~ " + outcome;
                    LogMessage message = extendedLogger.errorWith(new IllegalStateException(detail),
                            "Cannot dispatch, disposed: %s ~ %s", label, outcome);
                    if (message != null) {
                        taggedLogger.withSpan(extendedLogger.getTagName(), 5, message);
                        return;
                    }
                    if (message != null) {
                        taggedLogger.logAt(5, message, extendedLogger.getTagName());
                        return;
                    }
                }
            }
        } catch (Throwable error) {
            // Every error from the failure path ends here and is logged at level 6 instead of
            // propagating.
            TaggedLogger taggedLogger = Dispatcher.getLogger();
            if (taggedLogger != null) {
                taggedLogger.logThrowable(6, error, "Suppressed %s callback exception: %s -> %s", Entity.POS,
                        CallbackIdFormatter.format(null), outcome);
            }
        }
    }
}
