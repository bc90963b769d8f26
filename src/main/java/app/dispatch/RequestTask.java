/*
 * Runs one deferred action chosen by a small integer kind, as a zero-argument function that
 * carries its inputs in three untyped slots. Several kinds deliver a callback for a request in the
 * same way. When the current handler is an AsyncHandler with thread naming off, the callback runs
 * inline: its id goes into the request's callbacks deque, the call is timed, and a CallbackRecord
 * goes to the request's exec tracker and the handler's exec stats before any stashed failure is
 * raised through Dispatcher. In every other case a runnable is handed to Formatter2.schedule under
 * a thread id and name. A disposed request is only logged at level 5 and gets no callback.
 */
package app.dispatch;

import app.connect.ServiceConnector;
import app.dispatch2.AsyncHandler;
import app.dispatch2.AwaitableAction;
import app.dispatch2.CallbackIdFormatter;
import app.dispatch2.CallbackRecord;
import app.dispatch2.CallbackRunnable;
import app.dispatch2.CallbackTracker;
import app.dispatch2.Dispatcher;
import app.dispatch2.ExecTask;
import app.dispatch2.FailureImpl;
import app.dispatch2.RequestDispatcher;
import app.dispatch2.RequestExecTask;
import app.dispatch2.RequestImpl;
import app.holder.StateHolder;
import app.logging.TaggedLogger;
import client.internal.TimedValue;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import runtime.Objects2;
import kotlin.jvm.internal.Ref;
import logging.ExtendedLogger;
import logging2.LogMessage;
import format.Formatter2;
import kotlin.Pair;
import kotlin.Unit;

import android.content.Intent;
import android.os.Handler;

import io.renbeza.client.Entity;
import io.renbeza.client.FailureException;
import io.renbeza.client.MustRemainInBackground;
import io.renbeza.client.Request;
import io.renbeza.client.RequestHandler;
import io.renbeza.client.RequestHandlerOnRequest;
import io.renbeza.client.RequestState;

import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.TimeUnit;

/**
 * The types in first, second and third depend on kind, and invoke casts them without checks. A
 * slot of the wrong type for its kind fails with ClassCastException when the task runs, not when
 * it is built.
 */
public final class RequestTask extends Lambda implements Function0 {
   // selects which action invoke() runs
   public final int kind;
   /**
    * Holds the main subject of the action, such as the dispatcher, the connector, the holder, the
    * request or the callback, depending on kind.
    */
   public final Object first;
   public final Object second;
   public final Object third;

   /**
    * Builds a kind 4 task. The callback is stored in first, and invoke later calls it with second
    * and third as its two arguments.
    */
   public RequestTask(Function2 callback, Object second, Object third) {
      super(0);
      this.kind = 4;
      this.first = (Lambda)callback;
      this.second = second;
      this.third = third;
   }

   /**
    * General constructor. Kinds 0 to 7 select matching cases in invoke, and any other value falls
    * to the default branch, which handles a connection timeout.
    */
   public RequestTask(Object first, Object second, Object third, int kind) {
      super(0);
      this.kind = kind;
      this.first = first;
      this.second = second;
      this.third = third;
   }

   /**
    * Handles kind 6. The slots hold the request, the RequestHandler and the request id string. If
    * the request is null nothing happens and Unit is returned.
    */
   private final Object dispatchProcessing() {
      RequestImpl request = (RequestImpl)this.first;
      RequestHandler handler = (RequestHandler)this.second;
      String requestId = (String)this.third;
      if (request != null) {
         CallbackTracker tracker = request.execPhase;
         ConcurrentLinkedDeque deque = request.callbacks;
         // The callback id comes from Dispatcher's current context. If it is missing, an
         // IllegalStateException is thrown, and because nothing here catches it, it leaves invoke.
         Integer key = Dispatcher.getCurrentId();
         if (key == null) {
            throw new IllegalStateException("!callback");
         }

         int id = key;
         // The formatted id is used only in log text and passed on to the scheduled runnable. The
         // numeric id goes into records and thread ids.
         String idstr = CallbackIdFormatter.config.format(key, true);
         Handler current = Dispatcher.getCurrentHandler();
         boolean onLooper = Dispatcher.isOnLooper(current);
         boolean notOnLooper = !onLooper;
         AsyncHandler async = current instanceof AsyncHandler ? (AsyncHandler)current : null;
         // The inline path needs both an AsyncHandler and thread naming switched off. With no
         // AsyncHandler, or with naming switched on, the call goes to the scheduled branch
         // instead.
         if (async != null && !async.getThreadNaming()) {
            // A disposed request gets no handler call and no CallbackRecord. A level 5 error is
            // logged with an IllegalStateException attached, only when an active logger exists and
            // that level is enabled.
            if (request.getDisposed()) {
               TaggedLogger logger = Dispatcher.getActiveLogger();
               if (logger != null) {
                  ExtendedLogger log = logger.logger;
                  if (log.isEnabled(5)) {
                     LogMessage msg = log.errorWith(new IllegalStateException("!dispatch: " + idstr + " ~ " + request),
                           "Cannot dispatch, disposed: %s ~ %s", idstr, request);
                     if (msg != null) {
                        logger.withSpan(log.getTagName(), 5, msg);
                     } else if (msg != null) {
                        logger.logAt(5, msg, log.getTagName());
                     }
                  }
               }
            } else {
               // The key is added before the handler runs so that it stays visible in the deque
               // while the call is in flight, and the finally block removes it afterwards.
               if (deque != null) {
                  deque.add(key);
               }

               // The start time is taken before the call and stored in the record. The record
               // therefore describes the callback invocation and not the bookkeeping around it.
               long t = System.currentTimeMillis();
               try {
                  handler.onProcessing(request, requestId);
               } catch (Throwable e) {
                  // the failure is stashed and reported once the callback has been recorded
                  Dispatcher.setPendingState(new Pair(e, Boolean.FALSE));
               } finally {
                  // The finally block runs whether or not the handler threw. It reads the pending
                  // state once, builds the record from the id, the start time, the "exec" phase,
                  // the client-resumed flag and notOnLooper, and stores it in two places.
                  // Dispatcher.raiseSuppressed comes last, after the key has left the deque.
                  Pair state = Dispatcher.takePendingState();
                  Throwable suppressed = (Throwable)state.getFirst();
                  boolean raisedByWorker = (Boolean)state.getSecond();
                  CallbackRecord record = new CallbackRecord(id, t, "exec", Boolean.valueOf(Dispatcher.isClientResumed()), notOnLooper, suppressed);
                  tracker.record(record);
                  deque.remove(key);
                  async.getExecStats().record(record);
                  Dispatcher.raiseSuppressed(id, suppressed, raisedByWorker);
               }
            }
         } else {
            // The thread id joins the callback id and request.info. For example, id 7 with info
            // "abc" gives "7-abc".
            String threadId = id + "-" + request.info;
            String name;
            if (async == null || (name = async.getName()) == null) {
               name = "client-thread";
            }

            // The name comes from the AsyncHandler, or falls back to "client-thread", and gets "!"
            // when not on the looper. For example, no handler off the looper gives
            // "client-thread!".
            Formatter2.schedule(threadId, name.concat(!onLooper ? "!" : ""),
                  new CallbackRunnable(request, request, id, notOnLooper, async, idstr, handler, request, requestId, 2));
         }
      }

      return Unit.INSTANCE;
   }

   @Override
   public final Object invoke() {
      switch (this.kind) {
         case 0: {
            // Kind 0 sets the TimedValue only while it is empty. The value is copied from the
            // Ref.ObjectRef in second, then the Function0 in third runs. If a value is already
            // present, neither the assignment nor the invocation happens.
            TimedValue holder = (TimedValue)this.first;
            if (holder.value == null) {
               holder.value = ((Ref.ObjectRef)this.second).element;
               ((Function0)this.third).invoke();
            }

            return Unit.INSTANCE;
         }
         case 1: {
            // Kind 1 runs two onRequest callbacks in order with fixed ids. The first is the one
            // the client has registered for this request, under id 300. The second is the handler
            // passed in third, under id 10.
            RequestDispatcher dispatcher = (RequestDispatcher)this.first;
            RequestImpl request = (RequestImpl)this.second;
            RequestHandlerOnRequest onRequest = (RequestHandlerOnRequest)this.third;
            TaggedLogger logger = dispatcher.log;
            // The variable code records which step is in progress. A throw during the registered
            // step reports 300, and a throw after code becomes 10 reports 10, both to
            // createExceptionFailure and to dispatchRequest.
            Integer key = 300;
            int code = 300;
            try {
               if (logger != null) {
                  ExtendedLogger log = logger.logger;
                  if (log.isEnabled(4)) {
                     LogMessage msg = log.warnWith("Request obtained: %s -> %s", request, dispatcher);
                     if (msg != null) {
                        logger.withSpan(log.getTagName(), 4, msg);
                     } else if (msg != null) {
                        logger.logAt(4, msg, log.getTagName());
                     }
                  }
               }

               // a handler registered for this request runs first, then the given one
               RequestHandlerOnRequest registered = (RequestHandlerOnRequest)dispatcher.client.findCallback(request, RequestHandlerOnRequest.class);
               // The registered step is skipped when the client finds no callback or when the
               // request is null. Control then goes straight to the id 10 step.
               if (registered != null && request != null) {
                  ConcurrentLinkedDeque deque = request.callbacks;
                  String idstr = CallbackIdFormatter.config.format(key, true);
                  Handler current = Dispatcher.getCurrentHandler();
                  boolean onLooper = Dispatcher.isOnLooper(current);
                  boolean notOnLooper = !onLooper;
                  AsyncHandler async = current instanceof AsyncHandler ? (AsyncHandler)current : null;
                  if (async != null && !async.getThreadNaming()) {
                     if (request.getDisposed()) {
                        TaggedLogger active = Dispatcher.getActiveLogger();
                        if (active != null) {
                           ExtendedLogger log = active.logger;
                           if (log.isEnabled(5)) {
                              LogMessage msg = log.errorWith(new IllegalStateException("!dispatch: " + idstr + " ~ " + request),
                                    "Cannot dispatch, disposed: %s ~ %s", idstr, request);
                              if (msg != null) {
                                 active.withSpan(log.getTagName(), 5, msg);
                              } else if (msg != null) {
                                 active.logAt(5, msg, log.getTagName());
                              }
                           }
                        }
                     } else {
                        if (deque != null) {
                           deque.add(key);
                        }

                        long t = System.currentTimeMillis();
                        try {
                           registered.onRequest(request);
                        } catch (Throwable e) {
                           Dispatcher.setPendingState(new Pair(e, Boolean.FALSE));
                        } finally {
                           Pair state = Dispatcher.takePendingState();
                           Throwable suppressed = (Throwable)state.getFirst();
                           boolean raisedByWorker = (Boolean)state.getSecond();
                           // The literal 300 matches the key added to the deque, so the record and
                           // raiseSuppressed refer to the same callback.
                           CallbackRecord record = new CallbackRecord(300, t, "exec", Boolean.valueOf(Dispatcher.isClientResumed()), notOnLooper, suppressed);
                           request.execPhase.record(record);
                           deque.remove(key);
                           async.getExecStats().record(record);
                           Dispatcher.raiseSuppressed(300, suppressed, raisedByWorker);
                        }
                     }
                  } else {
                     // For example, request info "abc" gives thread id "300-abc". The name rules
                     // are the same as in dispatchProcessing.
                     String threadId = "300-" + request.info;
                     String name;
                     if (async == null || (name = async.getName()) == null) {
                        name = "client-thread";
                     }

                     // RequestExecTask is given the registered handler and the trailing value 0.
                     // The id 10 step passes its own handler and the value 2.
                     Formatter2.schedule(threadId, name.concat(!onLooper ? "!" : ""),
                           new RequestExecTask(request, request, notOnLooper, async, idstr, registered, request, 0));
                  }
               }

               // code is set to 10 only after the registered step has either finished inline or
               // been scheduled.
               code = 10;
               // With a null request the id 10 step is skipped, so the onRequest from third is
               // never called.
               if (request != null) {
                  Integer key10 = 10;
                  String idstr = CallbackIdFormatter.config.format(key10, true);
                  Handler current = Dispatcher.getCurrentHandler();
                  boolean onLooper = Dispatcher.isOnLooper(current);
                  boolean notOnLooper = !onLooper;
                  AsyncHandler async = current instanceof AsyncHandler ? (AsyncHandler)current : null;
                  if (async != null && !async.getThreadNaming()) {
                     if (request.getDisposed()) {
                        TaggedLogger active = Dispatcher.getActiveLogger();
                        if (active != null && active.logger.isEnabled(5)) {
                           IllegalStateException disposed = new IllegalStateException("!dispatch: " + idstr + " ~ " + request);
                           Object[] args = {idstr, request};
                           LogMessage msg = active.logger.errorWith(disposed, "Cannot dispatch, disposed: %s ~ %s", args);
                           if (msg != null) {
                              active.withSpan(active.logger.getTagName(), 5, msg);
                           } else if (msg != null) {
                              active.logAt(5, msg, active.logger.getTagName());
                           }
                        }
                     } else {
                        ConcurrentLinkedDeque deque = request.callbacks;
                        if (deque != null) {
                           deque.add(10);
                        }

                        long t = System.currentTimeMillis();
                        try {
                           // Handler exceptions are caught here and stashed. They do not reach the
                           // outer catch directly.
                           onRequest.onRequest(request);
                        } catch (Throwable e) {
                           Dispatcher.setPendingState(new Pair(e, Boolean.FALSE));
                        } finally {
                           Pair state = Dispatcher.takePendingState();
                           Throwable suppressed = (Throwable)state.getFirst();
                           boolean raisedByWorker = (Boolean)state.getSecond();
                           CallbackRecord record = new CallbackRecord(10, t, "exec", Boolean.valueOf(Dispatcher.isClientResumed()), notOnLooper, suppressed);
                           request.execPhase.record(record);
                           request.callbacks.remove(Integer.valueOf(10));
                           async.getExecStats().record(record);
                           Dispatcher.raiseSuppressed(10, suppressed, raisedByWorker);
                        }
                     }
                  } else {
                     String threadId = "10-" + request.info;
                     String name;
                     if (async == null || (name = async.getName()) == null) {
                        name = "client-thread";
                     }

                     Formatter2.schedule(threadId, name.concat(!onLooper ? "!" : ""),
                           new RequestExecTask(request, request, notOnLooper, async, idstr, onRequest, request, 2));
                  }
               }
            } catch (Throwable e) {
               if (logger != null) {
                  logger.logThrowable(6, e, "Dispatch request raised exception: %s -> %s", request, dispatcher);
               }
               Object failure;
               // A FailureException is passed on as it is. Any other throwable is wrapped by
               // createExceptionFailure using the current code.
               if (e instanceof FailureException) {
                  failure = (FailureException)e;
               } else {
                  failure = null;
               }

               if (failure == null) {
                  failure = RequestDispatcher.createExceptionFailure(dispatcher, request, "request", e, code, null, null, 48);
               }

               // The request is dispatched with the failure and the code of the step that was
               // running. The flag values and the trailing 98 and 48 are passed as given.
               RequestDispatcher.dispatchRequest(dispatcher, request, null, failure, false, code, false, 98);
            }

            return Unit.INSTANCE;
         }
         case 2: {
            // The 30000 ms limit converts to 30 seconds. That value both bounds the wait and is
            // printed in the log message.
            TimeUnit unit = TimeUnit.SECONDS;
            long convert = unit.convert(30000L, TimeUnit.MILLISECONDS);
            RequestDispatcher dispatcher = (RequestDispatcher)this.first;
            TaggedLogger logger = dispatcher.log;
            String name = (String)this.third;
            AwaitableAction action = (AwaitableAction)this.second;
            if (logger != null) {
               ExtendedLogger log = logger.logger;
               if (log.isEnabled(4)) {
                  LogMessage msg = log.warnWith("Awaiting request id on '%s' for max %ds: %s", name, convert, action);
                  if (msg != null) {
                     logger.withSpan(log.getTagName(), 4, msg);
                  } else if (msg != null) {
                     logger.logAt(4, msg, log.getTagName());
                  }
               }
            }

            try {
               // The wait blocks the running thread for up to 30 seconds. A signal in time makes
               // await return true, so didFail becomes false. A timeout returns false, so didFail
               // becomes true.
               action.setDidFail$renbeza_client_release(!action.getCond$renbeza_client_release().await(convert, unit));
            } catch (InterruptedException e) {
               TaggedLogger interruptedLogger = dispatcher.log;
               Object[] args = {name, action};
               // An interrupt is logged at level 5 through dispatcher.log and counts as a failure,
               // the same as a timeout.
               interruptedLogger.logger.logThrowable(5, e, "Interrupted while waiting for request id on '%s': %s", args);
               action.setDidFail$renbeza_client_release(true);
            }

            return Unit.INSTANCE;
         }
         case 3: {
            // Kind 3 delivers a result. If first is a FailureImpl, its value becomes the result
            // and the failure is passed alongside it. For example, a FailureImpl with value X
            // gives onResult(request, X, failure), while a plain V gives onResult(request, V,
            // null).
            Object result = this.first;
            FailureImpl failure;
            if (result instanceof FailureImpl) {
               failure = (FailureImpl)result;
            } else {
               failure = null;
            }

            if (failure != null) {
               result = failure.value;
            }

            RequestImpl request = (RequestImpl)this.second;
            MustRemainInBackground callback = (MustRemainInBackground)this.third;
            // A null request makes kind 3 a no-op, and the callback is not called.
            if (request != null) {
               try {
                  ConcurrentLinkedDeque deque = request.callbacks;
                  // A missing callback id throws here. The outer catch of this case swallows it
                  // and logs it, so the callback is skipped.
                  Integer key = Dispatcher.getCurrentId();
                  if (key == null) {
                     throw new IllegalStateException("!callback");
                  }

                  int id = key;
                  String idstr = CallbackIdFormatter.config.format(key, true);
                  Handler current = Dispatcher.getCurrentHandler();
                  boolean onLooper = Dispatcher.isOnLooper(current);
                  boolean notOnLooper = !onLooper;
                  AsyncHandler async = current instanceof AsyncHandler ? (AsyncHandler)current : null;
                  if (async != null && !async.getThreadNaming()) {
                     if (request.getDisposed()) {
                        TaggedLogger logger = Dispatcher.getActiveLogger();
                        if (logger != null) {
                           ExtendedLogger log = logger.logger;
                           if (log.isEnabled(5)) {
                              LogMessage msg = log.errorWith(new IllegalStateException("!dispatch: " + idstr + " ~ " + request),
                                    "Cannot dispatch, disposed: %s ~ %s", idstr, request);
                              if (msg != null) {
                                 logger.withSpan(log.getTagName(), 5, msg);
                              } else if (msg != null) {
                                 logger.logAt(5, msg, log.getTagName());
                              }
                           }
                        }
                     } else {
                        if (deque != null) {
                           deque.add(key);
                        }

                        long t = System.currentTimeMillis();
                        try {
                           callback.onResult(request, result, failure);
                        } catch (Throwable e) {
                           Dispatcher.setPendingState(new Pair(e, Boolean.FALSE));
                        } finally {
                           Pair state = Dispatcher.takePendingState();
                           Throwable suppressed = (Throwable)state.getFirst();
                           boolean raisedByWorker = (Boolean)state.getSecond();
                           CallbackRecord record = new CallbackRecord(id, t, "exec", Boolean.valueOf(Dispatcher.isClientResumed()), notOnLooper, suppressed);
                           request.execPhase.record(record);
                           deque.remove(key);
                           async.getExecStats().record(record);
                           Dispatcher.raiseSuppressed(id, suppressed, raisedByWorker);
                        }
                     }
                  } else {
                     String threadId = id + "-" + request.info;
                     String name;
                     if (async == null || (name = async.getName()) == null) {
                        name = "client-thread";
                     }

                     // ExecTask carries both the unwrapped result and the failure, so the
                     // scheduled call receives the same arguments as the inline one.
                     Formatter2.schedule(threadId, name.concat(!onLooper ? "!" : ""),
                           new ExecTask(request, request, id, notOnLooper, async, idstr, callback, request, result, failure));
                  }
               } catch (Throwable e) {
                  // Any throwable from this case is logged at level 6 as a suppressed callback
                  // exception and not rethrown.
                  TaggedLogger logger = Dispatcher.getActiveLogger();
                  if (logger != null) {
                     logger.logThrowable(6, e, "Suppressed %s callback exception: %s -> %s", Entity.POS, CallbackIdFormatter.describe(null), request);
                  }
               }
            }

            return Unit.INSTANCE;
         }
         // Kind 4 forwards second and third as the two arguments to the stored Function2.
         case 4:
            ((Function2)(Lambda)this.first).invoke(this.second, this.third);
            return Unit.INSTANCE;
         case 5: {
            // Kind 5 takes the lock of the inner dispatcher. The final-state check and the
            // dispatch then run as one step with respect to other holders of that lock.
            RequestDispatcher dispatcher = (RequestDispatcher)this.first;
            Object lock = dispatcher.dispatcher.lock;
            RequestImpl request = (RequestImpl)this.second;
            Object failure = this.third;
            synchronized (lock) {
               RequestState state;
               // The dispatch happens when the request is null, has no state, or its state is not
               // final. A request whose state is final is left alone, so a late failure cannot
               // overwrite a finished outcome.
               if (request == null || (state = request.state) == null || !state.getFinal()) {
                  RequestDispatcher.dispatchRequest(dispatcher, request, null, failure, true, null, false, 114);
               }
            }

            return Unit.INSTANCE;
         }
         case 6:
            return this.dispatchProcessing();
         case 7:
            // Kind 7 dispatches the FailureImpl without the lock or the final-state check that
            // kind 5 uses, and passes false where kind 5 passes true.
            RequestDispatcher.dispatchRequest((RequestDispatcher)this.first, (Request)this.second, null, (FailureImpl)this.third, false, null, false, 114);
            return Unit.INSTANCE;
         default: {
            // This branch covers any kind outside 0 to 7. The slots hold the ServiceConnector, the
            // Intent it was waiting to bind, and the StateHolder to notify. The failure message
            // ends with the configured timeout in milliseconds.
            ServiceConnector connector = (ServiceConnector)this.first;
            TimedValue holder = connector.bindingSuffix;
            Intent intent = (Intent)this.second;
            // The failure is sent only while the holder is active, still holds this same intent,
            // and the service has not connected. A task queued for an earlier intent does nothing.
            if (holder.hasTimestamp() && Objects2.areEqual(holder.value(), intent) && !connector.isBound()) {
               ((StateHolder)this.third).failConnection(null, null,
                     "__884aa55cba20c0a65bcc26431d8d20da115d97344fce94743fb2338c7db620c1__ - " + connector.settings.timeoutMillis);
            }

            return Unit.INSTANCE;
         }
      }
   }
}
