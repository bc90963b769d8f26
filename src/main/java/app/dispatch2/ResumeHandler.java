/*
 * Three-argument function with two variants, chosen by the order of the constructor arguments.
 * Variant 0 decides whether a resume event is handled. It reposts a PROCESSING request when the
 * first argument is TRUE, and it logs and ignores the request when it is older than 20 minutes.
 * Variant 1 finishes a request after an app switch. It evaluates a RequestCompletion under the
 * pending value's lock into a decision and value pair. Decisions 1 and 2 complete the request, 3
 * logs a delay, and any other value may resume the activity.
 */
package app.dispatch2;

import app.logging.TaggedLogger;
import kotlin.Unit;
import kotlin.Pair;
import client.internal.IdentifiedValue;
import kotlin.jvm.functions.Function3;
import io.renbeza.client.RequestState;
import logging2.LogMessage;
import kotlin.jvm.internal.Lambda;
import runtime.Objects2;
import format.Formatter2;

import java.util.concurrent.TimeUnit;

public final class ResumeHandler extends Lambda implements Function3 {
   public final int variant;
   public final RequestImpl request;
   public final RequestDispatcher dispatcher;

   public ResumeHandler(RequestImpl request, RequestDispatcher dispatcher) {
      super(3);
      this.variant = 0;
      this.request = request;
      this.dispatcher = dispatcher;
   }

   public ResumeHandler(RequestDispatcher dispatcher, RequestImpl request) {
      super(3);
      this.variant = 1;
      this.dispatcher = dispatcher;
      this.request = request;
   }

   @Override
   public final Object invoke(Object first, Object second, Object third) {
      switch (this.variant) {
         case 0: {
            Boolean resumed = (Boolean)first;
            boolean handled;
            // Results: if the third argument is true, false. If the request is not PROCESSING,
            // true. If it is PROCESSING and stale, true after logging. If the first argument is
            // TRUE, true after reposting with -10 after 500 ms. Otherwise false.
            if (!(Boolean)third) {
               RequestState state = this.request.state;
               RequestState processing = RequestState.PROCESSING;
               handled = true;
               if (state == processing) {
                  if (this.request.isOlderThan(20L, TimeUnit.MINUTES)) {
                     this.dispatcher.log.logFull(6, new IllegalStateException("stale: " + this.request),
                        "Ignoring late resumed request: %s -> %s", this.request, this.dispatcher);
                  } else if (Objects2.areEqual(resumed, Boolean.TRUE)) {
                     this.dispatcher.postMessageTimeout(this.request, -10, 500L);
                  } else {
                     handled = false;
                  }
               }
            } else {
               handled = false;
            }

            return handled;
         }
         default: {
            RequestDispatcher dispatcher = this.dispatcher;
            RequestImpl request = this.request;
            // The lock level is set before the completion is evaluated, so the evaluation sees the
            // new level.
            request.getOptions().setLockLevel(2, false);
            ActivityTracker foreground = dispatcher.client.getClientManager().getTrackedActivity();
            String key = ActivityTracker.describe(foreground.current());
            IdentifiedValue pending = dispatcher.dispatcher;
            Object outcome;
            // Code that synchronizes on the same lock cannot run during the guarded evaluation.
            // Its result must be a Pair whose first element is a Number.
            synchronized (pending.lock) {
               outcome = Formatter2.guarded(pending, null, new RequestCompletion(request, dispatcher, key, second, first, foreground), 5);
            }

            Pair pair = (Pair)outcome;
            int decision = ((Number)pair.getFirst()).intValue();
            Object value = pair.getSecond();
            // Decisions 1 and 2 both complete the request, and only 1 passes true as the last flag
            // to completeRequest.
            if (decision != 1 && decision != 2) {
               if (decision != 3) {
                  // For any other decision, the activity is resumed only when the request reports
                  // it is background-blocked.
                  if (request.isBackgroundBlocked(false)) {
                     dispatcher.resumeActivity(request, "app-switch - dispatch none");
                  }
               } else {
                  TaggedLogger logger = dispatcher.log;
                  if (logger != null && logger.logger.isEnabled(3)) {
                     Object[] args = {key, request, dispatcher, value};
                     LogMessage message = logger.logger.warnWith("Delaying result: '%s' -> %s: %s -> %s", args);
                     if (message != null) {
                        logger.withSpan(logger.logger.getTagName(), 3, message);
                     } else if (message != null) {
                        logger.logAt(3, message, logger.logger.getTagName());
                     }
                  }
               }
            } else {
               dispatcher.completeRequest(request, value, first, second, decision == 1);
            }

            return Unit.INSTANCE;
         }
      }
   }
}
