/*
 * Runs one request callback as a zero-argument function and keeps its bookkeeping, with the branch
 * picked by which constructor built it. Variant 0 calls a FailureHandler's onFailure with the
 * failed request and failure. Variant 1 calls a RequestHandler's onFinal with the request code and
 * result. If the checked object is disposed, the callback is skipped and only an error is logged.
 * Otherwise the task adds a code to the request's callbacks deque, times the call, and routes any
 * throwable through Dispatcher.setSuppressed and takeSuppressed. It then stores a CallbackRecord
 * in the request's exec phase and the handler's exec stats, removes the code, and passes the error
 * to Dispatcher.raiseSuppressed.
 */
package app.dispatch2;

import app.logging.TaggedLogger;
import kotlin.Unit;
import kotlin.Pair;
import client.internal.Disposable;
import kotlin.jvm.functions.Function0;
import io.renbeza.client.Action;
import io.renbeza.client.FailureHandler;
import io.renbeza.client.RequestHandler;
import logging.ExtendedLogger;
import logging2.LogMessage;
import kotlin.jvm.internal.Lambda;
import text.Strings;

import java.util.concurrent.ConcurrentLinkedDeque;

// Variant 0 delivers a failure callback, variant 1 a final request callback.
public final class DispatchTask2 extends Lambda implements Function0 {
   /**
    * Set only by the constructors: 0 for the failure constructor and 1 for the final-callback
    * constructor; invoke switches on it, and any value other than 0 takes the final-callback
    * branch.
    */
   public final int variant;
   public final RequestImpl request;
   /**
    * In variant 0 this is the RequestImpl whose execPhase and callbacks are updated; in variant 1
    * it is the Action, which is checked for disposal only when it is a LogSink.
    */
   public final Object target;
   public final boolean direct;
   public final AsyncHandler handler;
   public final String label;
   /**
    * The meaning of these three slots depends on the variant, and the casts in invoke rely on it.
    * In variant 0 they hold the FailureHandler, the failed RequestImpl and the FailureImpl; in
    * variant 1 they hold the Long request code, the RequestHandler and the result.
    */
   public final Object callbackOrCode;
   public final RequestDispatcher dispatcher;
   public final Object requestOrCallback;
   public final Object result;

   public DispatchTask2(
      RequestImpl request, RequestImpl target, boolean direct, AsyncHandler handler, String label, FailureHandler failureHandler, RequestDispatcher dispatcher, RequestImpl failedRequest, FailureImpl failure
   ) {
      // Arity 0 matches Function0, since invoke takes no arguments.
      super(0);
      this.variant = 0;
      this.request = request;
      this.target = target;
      this.direct = direct;
      this.handler = handler;
      this.label = label;
      this.callbackOrCode = failureHandler;
      this.dispatcher = dispatcher;
      this.requestOrCallback = failedRequest;
      this.result = failure;
   }

   public DispatchTask2(Action action, RequestImpl request, boolean direct, AsyncHandler handler, String label, RequestHandler requestHandler, RequestDispatcher dispatcher, Long requestCode, Object result) {
      super(0);
      this.variant = 1;
      this.target = action;
      this.request = request;
      this.direct = direct;
      this.handler = handler;
      this.label = label;
      this.requestOrCallback = requestHandler;
      this.dispatcher = dispatcher;
      this.callbackOrCode = requestCode;
      this.result = result;
   }

   @Override
   public final Object invoke() {
      Unit done = Unit.INSTANCE;
      switch (this.variant) {
         case 0: {
            RequestImpl owner = (RequestImpl)this.target;
            // The tracker and deque come from target, while disposal is checked on request, so the
            // two constructor arguments may be different requests.
            CallbackTracker execPhase = owner.execPhase;
            ConcurrentLinkedDeque callbacks = owner.callbacks;
            Integer code = 110;
            // When the request is disposed, no callback runs and nothing is recorded. An error is
            // logged only if there is an active logger and level 5 is enabled.
            if (this.request.getDisposed()) {
               TaggedLogger logger = Dispatcher.getActiveLogger();
               if (logger != null) {
                  ExtendedLogger log = logger.logger;
                  if (log.isEnabled(5)) {
                     // The IllegalStateException is only attached to the log message and is never
                     // thrown.
                     LogMessage message = log.errorWith(new IllegalStateException("!dispatch: " + this.label + " ~ " + this.request), "Cannot dispatch, disposed: %s ~ %s", this.label, this.request);
                     if (message != null) {
                        logger.withSpan(log.getTagName(), 5, message);
                     } else if (message != null) {
                        logger.logAt(5, message, log.getTagName());
                     }
                  }
               }
            } else {
               // The code marks this callback as running on the owner's deque until the matching
               // remove after the call.
               if (callbacks != null) {
                  callbacks.add(code);
               }

               // The wall-clock start time goes into the CallbackRecord built after the call,
               // whether the call succeeded or threw.
               long startedAt = System.currentTimeMillis();

               // A throwable from the handler is not rethrown directly. It is stored with a FALSE
               // flag and later handed to Dispatcher.raiseSuppressed together with the flag read
               // back by takeSuppressed.
               try {
                  ((FailureHandler)this.callbackOrCode).onFailure(this.dispatcher, (RequestImpl)this.requestOrCallback, (FailureImpl)this.result);
               } catch (Throwable e) {
                  try {
                     Dispatcher.setSuppressed(new Pair(e, Boolean.FALSE));
                  } catch (Throwable e1) {
                     // If storing the throwable fails, the same record, removal and raise still
                     // happen before that storing error is rethrown.
                     Pair suppressed = Dispatcher.takeSuppressed();
                     Throwable error = (Throwable)suppressed.getFirst();
                     boolean handled = (Boolean)suppressed.getSecond();
                     CallbackRecord record = new CallbackRecord(110, startedAt, "exec", Boolean.valueOf(Dispatcher.isClientResumed()), this.direct, error);
                     execPhase.record(record);
                     callbacks.remove(code);
                     if (this.handler != null) {
                        this.handler.getExecStats().record(record);
                     }

                     Dispatcher.raiseSuppressed(110, error, handled);
                     throw e1;
                  }

                  // On the caught-exception path the bookkeeping matches the normal path, and then
                  // invoke returns Unit.
                  Pair suppressed = Dispatcher.takeSuppressed();
                  Throwable error = (Throwable)suppressed.getFirst();
                  boolean handled = (Boolean)suppressed.getSecond();
                  CallbackRecord record = new CallbackRecord(110, startedAt, "exec", Boolean.valueOf(Dispatcher.isClientResumed()), this.direct, error);
                  execPhase.record(record);
                  callbacks.remove(code);
                  if (this.handler != null) {
                     this.handler.getExecStats().record(record);
                  }

                  Dispatcher.raiseSuppressed(110, error, handled);
                  return done;
               }

               // Normal completion: the record is built from whatever pair takeSuppressed returns.
               Pair suppressed = Dispatcher.takeSuppressed();
               Throwable error = (Throwable)suppressed.getFirst();
               boolean handled = (Boolean)suppressed.getSecond();
               // The record carries the code, the start time, the phase name "exec", the client
               // resumed state at the time it is built, the direct flag and the error.
               CallbackRecord record = new CallbackRecord(110, startedAt, "exec", Boolean.valueOf(Dispatcher.isClientResumed()), this.direct, error);
               execPhase.record(record);
               callbacks.remove(code);
               if (this.handler != null) {
                  this.handler.getExecStats().record(record);
               }

               Dispatcher.raiseSuppressed(110, error, handled);
            }

            return done;
         }
         default: {
            // Final callbacks use code 350, while failure callbacks use 110. Both values go into
            // the deque, the record and raiseSuppressed.
            Integer code = 350;
            Disposable disposable;
            // Only a LogSink target can block dispatch. Any other action, including null, is
            // always dispatched.
            if (this.target instanceof LogSink) {
               disposable = (LogSink)this.target;
            } else {
               disposable = null;
            }

            if (disposable != null && disposable.getDisposed()) {
               TaggedLogger logger = Dispatcher.getActiveLogger();
               if (logger != null) {
                  ExtendedLogger log = logger.logger;
                  if (log.isEnabled(5)) {
                     LogMessage message = log.errorWith(new IllegalStateException(Strings.concat("!dispatch: ", this.label, " ~ ", this.target)), "Cannot dispatch, disposed: %s ~ %s", this.label, this.target);
                     if (message != null) {
                        logger.withSpan(log.getTagName(), 5, message);
                     } else if (message != null) {
                        logger.logAt(5, message, log.getTagName());
                     }
                  }
               }
            } else {
               // In this variant the request may be null. Then no deque entry is made, and the
               // record goes only to the handler's exec stats, if there is a handler.
               if (this.request != null) {
                  ConcurrentLinkedDeque callbacks = this.request.callbacks;
                  if (callbacks != null) {
                     callbacks.add(code);
                  }
               }

               long startedAt = System.currentTimeMillis();

               // onFinal receives the stored request code, null as its third argument, and the
               // stored result.
               try {
                  ((RequestHandler)this.requestOrCallback).onFinal(this.dispatcher, (Long)this.callbackOrCode, null, this.result);
               } catch (Throwable e) {
                  try {
                     Dispatcher.setSuppressed(new Pair(e, Boolean.FALSE));
                  } catch (Throwable e1) {
                     Pair suppressed = Dispatcher.takeSuppressed();
                     Throwable error = (Throwable)suppressed.getFirst();
                     boolean handled = (Boolean)suppressed.getSecond();
                     CallbackRecord record = new CallbackRecord(350, startedAt, "exec", Boolean.valueOf(Dispatcher.isClientResumed()), this.direct, error);
                     if (this.request != null) {
                        this.request.execPhase.record(record);
                        this.request.callbacks.remove(code);
                     }

                     if (this.handler != null) {
                        this.handler.getExecStats().record(record);
                     }

                     Dispatcher.raiseSuppressed(350, error, handled);
                     throw e1;
                  }

                  Pair suppressed = Dispatcher.takeSuppressed();
                  Throwable error = (Throwable)suppressed.getFirst();
                  boolean handled = (Boolean)suppressed.getSecond();
                  CallbackRecord record = new CallbackRecord(350, startedAt, "exec", Boolean.valueOf(Dispatcher.isClientResumed()), this.direct, error);
                  if (this.request != null) {
                     this.request.execPhase.record(record);
                     this.request.callbacks.remove(code);
                  }

                  if (this.handler != null) {
                     this.handler.getExecStats().record(record);
                  }

                  Dispatcher.raiseSuppressed(350, error, handled);
                  return done;
               }

               Pair suppressed = Dispatcher.takeSuppressed();
               Throwable error = (Throwable)suppressed.getFirst();
               boolean handled = (Boolean)suppressed.getSecond();
               CallbackRecord record = new CallbackRecord(350, startedAt, "exec", Boolean.valueOf(Dispatcher.isClientResumed()), this.direct, error);
               if (this.request != null) {
                  this.request.execPhase.record(record);
                  this.request.callbacks.remove(code);
               }

               if (this.handler != null) {
                  this.handler.getExecStats().record(record);
               }

               Dispatcher.raiseSuppressed(350, error, handled);
            }

            return done;
         }
      }
   }
}
