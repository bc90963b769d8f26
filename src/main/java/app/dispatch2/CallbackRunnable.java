/*
 * Runs one dispatched callback and records its execution. The kind chosen at construction picks
 * the call: 0 invokes a CallerCallback with a failure argument, 1 an Action success, 2 a
 * RequestHandler processing step with a string, and any other value a RequestHandler abort. Every
 * branch shares the same frame. A disposed LogSink target is logged and skipped. Otherwise the
 * callback id is marked in flight on the request, the call is timed and any thrown error is parked
 * in Dispatcher. Afterwards an exec CallbackRecord goes to the request and handler statistics
 * before Dispatcher.raiseSuppressed runs.
 */
package app.dispatch2;

import app.logging.TaggedLogger;
import client.internal.Disposable;
import io.renbeza.client.Action;
import io.renbeza.client.CallerCallback;
import io.renbeza.client.RequestHandler;
import logging.ExtendedLogger;
import logging2.LogMessage;
import text.Strings;

import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * As a Kotlin Function0, invoke is the only entry point; the caller must pair each kind with a
 * callback and argument of the matching type.
 */
public final class CallbackRunnable extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
   public final int kind;
   public final Object target;
   public final RequestImpl request;
   public final int callbackId;
   public final boolean mainThread;
   public final AsyncHandler handler;
   public final String name;
   /**
    * Typed as Object and cast inside each try block, so a callback of the wrong type for the kind
    * throws ClassCastException that is caught and recorded like any other callback failure.
    */
   public final Object callback;
   /**
    * Passed to the callback itself; the separate request field is the one whose bookkeeping is
    * updated.
    */
   public final RequestImpl callbackRequest;
   public final Object argument;

   public CallbackRunnable(Object target, RequestImpl request, int callbackId, boolean mainThread, AsyncHandler handler, String name, Object callback, RequestImpl callbackRequest, Object argument, int kind) {
      super(0);
      this.kind = kind;
      this.target = target;
      this.request = request;
      this.callbackId = callbackId;
      this.mainThread = mainThread;
      this.handler = handler;
      this.name = name;
      this.callback = callback;
      this.callbackRequest = callbackRequest;
      this.argument = argument;
   }

   @Override
   public final Object invoke() {
      kotlin.Unit unit = kotlin.Unit.INSTANCE;
      switch(this.kind) {
      case 0: {
         // Only a LogSink target is checked for disposal; any other or null target always goes on
         // to the call.
         Disposable disposable = this.target instanceof LogSink ? (LogSink)this.target : null;
         // A disposed target stops the call entirely: no id is tracked and no record is produced,
         // only an error log when a logger is active and level 5 is enabled.
         if (disposable != null && disposable.getDisposed()) {
            TaggedLogger taggedLogger = Dispatcher.getActiveLogger();
            if (taggedLogger != null) {
               ExtendedLogger logger = taggedLogger.logger;
               if (logger.isEnabled(5)) {
                  String message = Strings.join("!dispatch: ", this.name, " ~ ", this.target);
                  // The IllegalStateException is passed to the logger, not thrown, so invoke still
                  // returns normally after logging.
                  LogMessage logMessage = logger.errorWith(new IllegalStateException(message), "Cannot dispatch, disposed: %s ~ %s", this.name, this.target);
                  if (logMessage != null) {
                     taggedLogger.withSpan(logger.getTagName(), 5, logMessage);
                  } else if (logMessage != null) {
                     taggedLogger.logAt(5, logMessage, logger.getTagName());
                  }
               }
            }
         } else {
            RequestImpl tracked = this.request;
            // Marks the callback id as in flight before the call starts; the finally block removes
            // it again.
            if (tracked != null) {
               ConcurrentLinkedDeque callbacks = tracked.callbacks;
               if (callbacks != null) {
                  callbacks.add(this.callbackId);
               }
            }

            // Start time for the record, which stamps its own end time in finally: started 5000
            // and a record built at 5040 give time 40.
            long started = System.currentTimeMillis();

            // the callback's failure is handed to the dispatcher; the execution is always recorded
            try {
               ((CallerCallback)this.callback).invoke(this.callbackRequest, (FailureImpl)this.argument);
            } catch (Throwable e) {
               // Stored with false as the second element, which the finally block reads back as
               // the suppressed flag.
               Dispatcher.setFailure(new kotlin.Pair(e, Boolean.FALSE));
            } finally {
               // The failure comes from Dispatcher.takeFailure rather than the local catch, so
               // normal returns and thrown errors pass through the same path.
               kotlin.Pair failure = Dispatcher.takeFailure();
               Throwable throwable = (Throwable)failure.getFirst();
               boolean suppressed = (Boolean)failure.getSecond();
               // Resumed state is sampled from Dispatcher when the call completes, not when it
               // starts.
               CallbackRecord record = new CallbackRecord(this.callbackId, started, "exec", Dispatcher.isResumed(), this.mainThread, throwable);
               if (tracked != null) {
                  tracked.execPhase.add(record);
                  // ConcurrentLinkedDeque.remove drops only the first matching id, so an id added
                  // twice stays listed once.
                  tracked.callbacks.remove(Integer.valueOf(this.callbackId));
               }

               if (this.handler != null) {
                  // Handler statistics receive the same record instance as the request.
                  this.handler.getExecStats().add(record);
               }

               // Runs after both stores, so the record is kept even if this call throws.
               Dispatcher.raiseSuppressed(this.callbackId, throwable, suppressed);
            }
         }

         return unit;
      }
      case 1: {
         Disposable disposable = this.target instanceof LogSink ? (LogSink)this.target : null;
         if (disposable != null && disposable.getDisposed()) {
            TaggedLogger taggedLogger = Dispatcher.getActiveLogger();
            if (taggedLogger != null) {
               ExtendedLogger logger = taggedLogger.logger;
               if (logger.isEnabled(5)) {
                  String message = Strings.join("!dispatch: ", this.name, " ~ ", this.target);
                  LogMessage logMessage = logger.errorWith(new IllegalStateException(message), "Cannot dispatch, disposed: %s ~ %s", this.name, this.target);
                  if (logMessage != null) {
                     taggedLogger.withSpan(logger.getTagName(), 5, logMessage);
                  } else if (logMessage != null) {
                     taggedLogger.logAt(5, logMessage, logger.getTagName());
                  }
               }
            }
         } else {
            RequestImpl tracked = this.request;
            if (tracked != null) {
               ConcurrentLinkedDeque callbacks = tracked.callbacks;
               if (callbacks != null) {
                  callbacks.add(this.callbackId);
               }
            }

            long started = System.currentTimeMillis();

            try {
               ((Action)this.callback).onSuccess(this.callbackRequest, this.argument);
            } catch (Throwable e) {
               Dispatcher.setFailure(new kotlin.Pair(e, Boolean.FALSE));
            } finally {
               kotlin.Pair failure = Dispatcher.takeFailure();
               Throwable throwable = (Throwable)failure.getFirst();
               boolean suppressed = (Boolean)failure.getSecond();
               CallbackRecord record = new CallbackRecord(this.callbackId, started, "exec", Dispatcher.isResumed(), this.mainThread, throwable);
               if (tracked != null) {
                  tracked.execPhase.add(record);
                  // Removal pairs with the add before the call, so the id leaves the in-flight
                  // list whether the callback returned or threw.
                  tracked.callbacks.remove(Integer.valueOf(this.callbackId));
               }

               if (this.handler != null) {
                  this.handler.getExecStats().add(record);
               }

               Dispatcher.raiseSuppressed(this.callbackId, throwable, suppressed);
            }
         }

         return unit;
      }
      case 2: {
         Disposable disposable = this.target instanceof LogSink ? (LogSink)this.target : null;
         if (disposable != null && disposable.getDisposed()) {
            TaggedLogger taggedLogger = Dispatcher.getActiveLogger();
            if (taggedLogger != null) {
               ExtendedLogger logger = taggedLogger.logger;
               if (logger.isEnabled(5)) {
                  String message = Strings.join("!dispatch: ", this.name, " ~ ", this.target);
                  LogMessage logMessage = logger.errorWith(new IllegalStateException(message), "Cannot dispatch, disposed: %s ~ %s", this.name, this.target);
                  if (logMessage != null) {
                     taggedLogger.withSpan(logger.getTagName(), 5, logMessage);
                  } else if (logMessage != null) {
                     taggedLogger.logAt(5, logMessage, logger.getTagName());
                  }
               }
            }
         } else {
            RequestImpl tracked = this.request;
            if (tracked != null) {
               ConcurrentLinkedDeque callbacks = tracked.callbacks;
               if (callbacks != null) {
                  callbacks.add(this.callbackId);
               }
            }

            long started = System.currentTimeMillis();

            try {
               ((RequestHandler)this.callback).onProcessing(this.callbackRequest, (String)this.argument);
            } catch (Throwable e) {
               Dispatcher.setFailure(new kotlin.Pair(e, Boolean.FALSE));
            } finally {
               kotlin.Pair failure = Dispatcher.takeFailure();
               Throwable throwable = (Throwable)failure.getFirst();
               boolean suppressed = (Boolean)failure.getSecond();
               // Built with the same "exec" name as the other kinds, so records alone do not show
               // which callback type ran.
               CallbackRecord record = new CallbackRecord(this.callbackId, started, "exec", Dispatcher.isResumed(), this.mainThread, throwable);
               if (tracked != null) {
                  tracked.execPhase.add(record);
                  tracked.callbacks.remove(Integer.valueOf(this.callbackId));
               }

               if (this.handler != null) {
                  this.handler.getExecStats().add(record);
               }

               Dispatcher.raiseSuppressed(this.callbackId, throwable, suppressed);
            }
         }

         return unit;
      }
      default: {
         Disposable disposable = this.target instanceof LogSink ? (LogSink)this.target : null;
         if (disposable != null && disposable.getDisposed()) {
            TaggedLogger taggedLogger = Dispatcher.getActiveLogger();
            if (taggedLogger != null) {
               ExtendedLogger logger = taggedLogger.logger;
               if (logger.isEnabled(5)) {
                  String message = Strings.join("!dispatch: ", this.name, " ~ ", this.target);
                  LogMessage logMessage = logger.errorWith(new IllegalStateException(message), "Cannot dispatch, disposed: %s ~ %s", this.name, this.target);
                  if (logMessage != null) {
                     taggedLogger.withSpan(logger.getTagName(), 5, logMessage);
                  } else if (logMessage != null) {
                     taggedLogger.logAt(5, logMessage, logger.getTagName());
                  }
               }
            }
         } else {
            RequestImpl tracked = this.request;
            if (tracked != null) {
               ConcurrentLinkedDeque callbacks = tracked.callbacks;
               if (callbacks != null) {
                  callbacks.add(this.callbackId);
               }
            }

            long started = System.currentTimeMillis();

            try {
               RequestHandler requestHandler = (RequestHandler)this.callback;
               FailureImpl failureArgument = (FailureImpl)this.argument;
               // Abort case: the boolean is true exactly when a failure argument was supplied; a
               // null argument passes false and a null failure.
               requestHandler.onAbort(this.callbackRequest, failureArgument != null, failureArgument);
            } catch (Throwable e) {
               Dispatcher.setFailure(new kotlin.Pair(e, Boolean.FALSE));
            } finally {
               kotlin.Pair failure = Dispatcher.takeFailure();
               Throwable throwable = (Throwable)failure.getFirst();
               boolean suppressed = (Boolean)failure.getSecond();
               // As in the other branches, a failure caught from onAbort is attached to this
               // record before being raised.
               CallbackRecord record = new CallbackRecord(this.callbackId, started, "exec", Dispatcher.isResumed(), this.mainThread, throwable);
               if (tracked != null) {
                  tracked.execPhase.add(record);
                  tracked.callbacks.remove(Integer.valueOf(this.callbackId));
               }

               if (this.handler != null) {
                  this.handler.getExecStats().add(record);
               }

               // The callback id and suppressed flag from the failure pair are passed along so
               // Dispatcher can decide how to surface the failure.
               Dispatcher.raiseSuppressed(this.callbackId, throwable, suppressed);
            }
         }

         return unit;
      }
      }
   }
}
