/*
 * Runs a login credentials callback as a Function0 task and records its exec phase, with start
 * time and error info, for a parent request and for stats. invoke first checks whether the handler
 * is a disposed LogSink; if it is, the task only logs. Otherwise it registers the callback id with
 * the parent, calls the action, and reports the outcome through the Dispatcher's pending state.
 * The id is added to the parent's callbacks before the call and removed when the phase is
 * recorded.
 */
package app.action;

import app.dispatch2.AsyncHandler;
import app.dispatch2.CallbackRecord;
import app.dispatch2.Dispatcher;
import app.dispatch2.EncryptedKey;
import app.dispatch2.LogSink;
import app.dispatch2.RequestCallback;
import app.dispatch2.RequestImpl;
import app.ipc.BundleSource;
import app.logging.TaggedLogger;
import client.internal.Disposable;
import logging.ExtendedLogger;
import logging2.LogMessage;
import text.Strings;

import io.renbeza.client.config.LoginRenbeza;

import java.util.concurrent.ConcurrentLinkedDeque;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Runs LoginRenbeza.onCredentials for one request. It records an "exec" phase for the callback
 * whether the call succeeds or throws.
 */
public final class DispatchTask extends Lambda implements Function0 {
   /**
    * Any object; only a LogSink can be found disposed, and any other handler always runs.
    */
   public final Object $handler;
   public final RequestImpl $parent;
   /**
    * Identifies this callback in the parent's callbacks deque and in each recorded phase.
    */
   public final int $id;
   public final boolean $traced;
   public final AsyncHandler $stats;
   public final String $name;
   public final LoginRenbeza $action;
   public final RequestImpl $session;
   public final LoginRenbeza.State $state;
   public final EncryptedKey $credentials;
   public final RequestCallback $callback;
   /**
    * Handed to the callback's recordResult before onCredentials runs.
    */
   public final BundleSource $data;

   public DispatchTask(final Object handler, final RequestImpl requestImpl,
                       final int id, final boolean traced, final AsyncHandler stats,
                       final String name, final LoginRenbeza action, final RequestImpl session,
                       final LoginRenbeza.State state, final EncryptedKey credentials, final RequestCallback requestCallback,
                       final BundleSource data) {
      super(0);
      this.$handler = handler;
      this.$parent = requestImpl;
      this.$id = id;
      this.$traced = traced;
      this.$stats = stats;
      this.$name = name;
      this.$action = action;
      this.$session = session;
      this.$state = state;
      this.$credentials = credentials;
      this.$callback = requestCallback;
      this.$data = data;
   }

   @Override
   public Object invoke() {
      final AsyncHandler $stats = this.$stats;
      final Object $handler = this.$handler;
      Disposable disposable;
      if ($handler instanceof LogSink) {
         disposable = (LogSink) $handler;
      }
      else {
         disposable = null;
      }
      // A handler that is not a LogSink counts as not disposed.
      if (disposable == null || !disposable.getDisposed()) {
         final RequestImpl $parent = this.$parent;
         final int $id = this.$id;
         if ($parent != null) {
            final ConcurrentLinkedDeque callbacks = $parent.callbacks;
            if (callbacks != null) {
               callbacks.add($id);
            }
         }

         // Start time of the exec phase, taken before the call so that the phase covers the
         // callback.
         final long currentTimeMillis = System.currentTimeMillis();
         try {
            final RequestImpl request = (RequestImpl) $handler;
            final RequestCallback callback = this.$callback;
            callback.recordResult(this.$data);
            this.$action.onCredentials(this.$session, this.$state, this.$credentials, callback);
         }
         catch (Throwable th) {
            // A thrown error is parked in the Dispatcher's pending state with propagate false,
            // then taken back as on success. The phase is recorded and Unit is returned instead of
            // rethrowing.
            try {
               Dispatcher.setPendingState(new Pair<>(th, Boolean.FALSE));
            }
            catch (Throwable th2) {
               // Only if parking the error itself fails is the phase still recorded and that
               // second error rethrown.
               final Pair<Throwable, Boolean> takePendingState = Dispatcher.takePendingState();
               final Throwable callbackError = takePendingState.component1();
               final boolean propagate = takePendingState.component2();
               final Boolean clientResumed = Dispatcher.isClientResumed();
               final CallbackRecord phase = new CallbackRecord($id, currentTimeMillis, "exec", clientResumed, this.$traced, callbackError);
               if ($parent != null) {
                  $parent.execPhase.record(phase);
                  $parent.callbacks.remove($id);
               }
               if ($stats != null) {
                  $stats.getExecStats().record(phase);
               }
               Dispatcher.raiseSuppressed($id, callbackError, propagate);
               throw th2;
            }
            final Pair<Throwable, Boolean> takePendingState = Dispatcher.takePendingState();
            final Throwable callbackError = takePendingState.component1();
            final boolean propagate = takePendingState.component2();
            final Boolean clientResumed = Dispatcher.isClientResumed();
            final CallbackRecord phase = new CallbackRecord($id, currentTimeMillis, "exec", clientResumed, this.$traced, callbackError);
            if ($parent != null) {
               $parent.execPhase.record(phase);
               $parent.callbacks.remove($id);
            }
            if ($stats != null) {
               $stats.getExecStats().record(phase);
            }
            Dispatcher.raiseSuppressed($id, callbackError, propagate);
            return Unit.INSTANCE;
         }
         // On success the pending state is taken the same way, and raiseSuppressed receives its
         // error and propagate flag.
         final Pair<Throwable, Boolean> takePendingState2 = Dispatcher.takePendingState();
         final Throwable callbackError2 = takePendingState2.component1();
         final boolean propagate2 = takePendingState2.component2();
         final Boolean clientResumed2 = Dispatcher.isClientResumed();
         final CallbackRecord phase2 = new CallbackRecord($id, currentTimeMillis, "exec", clientResumed2, this.$traced, callbackError2);
         if ($parent != null) {
            $parent.execPhase.record(phase2);
            $parent.callbacks.remove($id);
         }
         if ($stats != null) {
            $stats.getExecStats().record(phase2);
         }
         Dispatcher.raiseSuppressed($id, callbackError2, propagate2);
      }
      else {
         // A disposed handler skips the call; an entry is logged at level 5 only when an active
         // logger exists and has that level enabled.
         final TaggedLogger activeLogger = Dispatcher.getActiveLogger();
         if (activeLogger != null) {
            final ExtendedLogger logger = activeLogger.logger;
            if (logger.isEnabled(5)) {
               final Object[] args = new Object[2];
               final String $name = this.$name;
               args[0] = $name;
               args[1] = $handler;
               final String message = Strings.concat("!dispatch: ", $name, " ~ ", $handler);
               final LogMessage logMessage = logger.errorWith(new IllegalStateException(message), "Cannot dispatch, disposed: %s ~ %s", args);
               if (logMessage != null) {
                  activeLogger.withSpan(logger.getTagName(), 5, logMessage);
               }
               else if (logMessage != null) {
                  activeLogger.logAt(5, logMessage, logger.getTagName());
               }
            }
         }
      }
      return Unit.INSTANCE;
   }
}
