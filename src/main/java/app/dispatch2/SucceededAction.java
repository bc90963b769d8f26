/*
 * A no-argument action whose kind picks one of three jobs for a request. Kind 0 passes a stored
 * FailureImpl to RequestDispatcher.dispatchRequest. Kind 1 moves a request that is not yet final
 * to NOT_PROCESSED or FAILED and stores it, or, when already final and tracing, rewrites the
 * states of related pending requests with the failure. Any other kind reports success: it logs,
 * runs the Action's onSuccess through a named CallbackRunnable or inline with timing records, and
 * ends with dispatchFinal, turning a throwable into a failure dispatch instead.
 */
package app.dispatch2;

import android.os.Handler;

import io.renbeza.client.Action;
import io.renbeza.client.FailureException;
import io.renbeza.client.RequestState;
import logging.ExtendedLogger;
import app.logging.TaggedLogger;
import logging2.LogMessage;
import format.Formatter2;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedDeque;

public final class SucceededAction extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
  // Selects which of the three actions invoke() performs
  public final int kind;
  public final RequestImpl request;
  public final RequestDispatcher dispatcher;
  public final boolean trace;
  /**
   * A FailureImpl for kinds 0 and 1; the success value for any other kind.
   */
  public final Object result;

  /**
   * This constructor always yields kind 1; the other one takes the kind as given.
   */
  public SucceededAction(RequestImpl request, RequestDispatcher requestDispatcher, boolean trace, FailureImpl failureImpl) {
    super(0);
    kind = 1;
    dispatcher = requestDispatcher;
    this.request = request;
    this.trace = trace;
    result = failureImpl;
  }

  public SucceededAction(RequestDispatcher requestDispatcher, RequestImpl request, Object result, boolean trace, int kind) {
    super(0);
    this.kind = kind;
    dispatcher = requestDispatcher;
    this.request = request;
    this.result = result;
    this.trace = trace;
  }

  @Override
  public final Object invoke() {
    switch (kind) {
      case 0:
        // Passes the trace flag twice, once negated, in different argument positions.
        RequestDispatcher.dispatchRequest(dispatcher, request, null, (FailureImpl) result, !trace, null, trace, 50);
        return kotlin.Unit.INSTANCE;
      case 1: {
        RequestImpl request = this.request;
        RequestState state = request.state;
        boolean isFinal = state.getFinal();
        RequestDispatcher dispatcher = this.dispatcher;
        // Not yet final: CREATED becomes NOT_PROCESSED and any other state FAILED, e.g. PROCESSING
        // gives FAILED; the store result is returned.
        if (!isFinal) {
          if (state == RequestState.CREATED) {
            state = RequestState.NOT_PROCESSED;
          } else {
            state = RequestState.FAILED;
          }
          return dispatcher.storeRequest(request, state, null, null);
        }
        // An already final request touches other entries only when trace is set; this branch
        // always returns null.
        if (trace) {
          FailureImpl failure = (FailureImpl) this.result;
          // Walks the store's filtered values chosen by RequestFilter for this request, in the
          // order collectBackwards yields them.
          Iterator it = RequestView.collectBackwards((java.util.ArrayList) dispatcher.store.filteredValues(), new RequestFilter(request, 0)).iterator();
          while (it.hasNext()) {
            PendingRequest pendingRequest = (PendingRequest) it.next();
            // CREATED maps to NOT_PROCESSED and PROCESSING to COMPLETED; NOT_PROCESSED entries and
            // those already holding a FailureImpl result stay as they are; other states become
            // COMPLETED.
            switch (pendingRequest.state) {
              case CREATED:
                state = RequestState.NOT_PROCESSED;
                break;
              case NOT_PROCESSED:
                state = null;
                break;
              case PROCESSING:
                state = RequestState.COMPLETED;
                break;
              default:
                if (pendingRequest.result instanceof FailureImpl) {
                  state = null;
                } else {
                  state = RequestState.COMPLETED;
                }
                break;
            }
            if (state != null) {
              // The replacement copies every other field of the entry but carries the new state
              // and this action's failure.
              RequestDispatcher.putRequest(dispatcher, new PendingRequest(pendingRequest.source, pendingRequest.sequence, pendingRequest.priority, state, pendingRequest.deadline, pendingRequest.origin, failure, pendingRequest.onSuccess, pendingRequest.onError, pendingRequest.onFinish), null, null, 14);
            }
          }
        }
        return null;
      }
      default: {
        Integer num = 100;
        RequestImpl request = this.request;
        Object result = this.result;
        TaggedLogger log = dispatcher.log;
        ThreadLocal threadLocal = Dispatcher.currentHandler;
        boolean trace = this.trace;
        if (trace) {
          // With trace set the activity is resumed before logging and running the callback.
          dispatcher.resumeActivity(request, "app-switch - dispatch success");
        }
        if (log != null) {
          ExtendedLogger extendedLogger = log.logger;
          if (extendedLogger.isEnabled(4)) {
            LogMessage message = extendedLogger.warnWith("Request success: %s -> %s", request, result);
            if (message != null) {
              log.withSpan(extendedLogger.getTagName(), 4, message);
            } else if (message != null) {
              log.logAt(4, message, extendedLogger.getTagName());
            }
          }
        }
        try {
          ActionRunner actionRunner = request.config;
          ConcurrentLinkedDeque callbacks = request.callbacks;
          Action action = actionRunner.action;
          Integer currentId = Dispatcher.getCurrentId();
          // No current callback id raises IllegalStateException, which the catch below treats like
          // a failure of onSuccess.
          if (currentId != null) {
            int callbackId = currentId.intValue();
            String id = CallbackIdFormatter.formatter.format(currentId, true);
            Handler currentHandler = Dispatcher.getCurrentHandler();
            boolean isOnLooper = Dispatcher.isOnLooper(currentHandler);
            // sync is the negation of isOnLooper and also decides the "!" suffix on the thread
            // name.
            boolean sync = !isOnLooper;
            AsyncHandler asyncHandler;
            if (currentHandler instanceof AsyncHandler) {
              asyncHandler = (AsyncHandler) currentHandler;
            } else {
              asyncHandler = null;
            }
            // Without an AsyncHandler, or when it names threads, onSuccess runs inside a
            // CallbackRunnable handed to Formatter2.execute; otherwise it runs inline below.
            // Thread name example: a handler named "io" off the looper gives "io!".
            if (asyncHandler == null || asyncHandler.getThreadNaming()) {
              String name;
              if (asyncHandler == null || (name = asyncHandler.getName()) == null) {
                name = "renbeza-thread";
              }
              String threadName = name + (isOnLooper ? "" : "!");
              CallbackRunnable runnable = new CallbackRunnable(request, request, callbackId, sync, asyncHandler, id, action, request, result, 1);
              // The task label joins the callback id and the request info, e.g. "7-" followed by
              // the info.
              Formatter2.execute("" + callbackId + "-" + request.info, threadName, runnable);
            } else {
              // A disposed request skips onSuccess and only logs an error, yet dispatchFinal below
              // still runs.
              if (request.getDisposed()) {
                TaggedLogger activeLogger = Dispatcher.getActiveLogger();
                if (activeLogger != null) {
                  ExtendedLogger activeExtendedLogger = activeLogger.logger;
                  if (activeExtendedLogger.isEnabled(5)) {
                    LogMessage message = activeExtendedLogger.errorWith(new IllegalStateException("!dispatch: " + id + " ~ " + request), "Cannot dispatch, disposed: %s ~ %s", id, request);
                    if (message != null) {
                      activeLogger.withSpan(activeExtendedLogger.getTagName(), 5, message);
                    } else if (message != null) {
                      activeLogger.logAt(5, message, activeExtendedLogger.getTagName());
                    }
                  }
                }
              } else {
                if (callbacks != null) {
                  // As in RequestTask, the id sits in the callback deque only while onSuccess
                  // runs.
                  callbacks.add(currentId);
                }
                long startTime = System.currentTimeMillis();
                try {
                  action.onSuccess(request, result);
                } catch (Throwable error) {
                  ThreadLocal pendingHandler = Dispatcher.currentHandler;
                  Dispatcher.setPendingState(new kotlin.Pair(error, Boolean.FALSE));
                } finally {
                  kotlin.Pair pendingState = Dispatcher.takePendingState();
                  Throwable error = (Throwable) pendingState.getFirst();
                  boolean isResumed = (Boolean) pendingState.getSecond();
                  // The record and exec stats are written before raiseSuppressed, and the start
                  // time covers only onSuccess.
                  CallbackRecord callbackRecord = new CallbackRecord(callbackId, startTime, "exec", Boolean.valueOf(Dispatcher.isClientResumed()), sync, error);
                  request.execPhase.record(callbackRecord);
                  callbacks.remove(currentId);
                  asyncHandler.getExecStats().record(callbackRecord);
                  Dispatcher.raiseSuppressed(callbackId, error, isResumed);
                }
              }
            }
          } else {
            throw new IllegalStateException("!callback".toString());
          }
        } catch (Throwable th) {
          // The final dispatch only runs here when logging the error itself fails
          boolean finalPending = true;
          try {
            log.logFull(6, th, "Dispatch success raised exception: %s -> %s", result, dispatcher);
            finalPending = false;
            Object failure;
            // A FailureException is dispatched as it is; any other throwable is wrapped by
            // createExceptionFailure with the "success" label and 100.
            if (th instanceof FailureException) {
              failure = (FailureException) th;
            } else {
              failure = null;
            }
            if (failure == null) {
              failure = RequestDispatcher.createExceptionFailure(dispatcher, request, "success", th, num, result, null, 32);
            }
            RequestDispatcher.dispatchRequest(dispatcher, request, null, failure, trace, num, false, 98);
            return kotlin.Unit.INSTANCE;
          } finally {
            if (finalPending) {
              dispatcher.dispatchFinal(request.requestCode, request, result);
            }
          }
        }
        // Completion without a throwable ends here with the final dispatch; the error path above
        // returns after dispatching the failure.
        dispatcher.dispatchFinal(request.requestCode, request, result);
        return kotlin.Unit.INSTANCE;
      }
    }
  }
}
