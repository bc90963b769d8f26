/*
 * Callback that completes a captured request through its dispatcher, taking a readiness flag, a
 * force flag and a third argument it ignores. Only an explicit FALSE readiness without force holds
 * completion back. TRUE, null or a forced call leads to completeRequest with the result, failure
 * and fallback captured at construction. The returned Boolean is false only in the held-back case;
 * a disposed request is skipped and still reports true.
 */
package app.dispatch2;

import app.logging.TaggedLogger;
import logging.ExtendedLogger;
import logging2.LogMessage;

public final class DelayedResultHandler extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function3 {
    public final RequestImpl request;
    public final RequestDispatcher manager;
    public final Object result;
    public final Object failure;
    public final Object fallback;
    public final ActivityTracker resultFormatter;

    @Override
    public final Object invoke(Object p1, Object p2, Object p3) {
        Boolean ready = (Boolean) p1;
        // Unboxed directly, so the force argument must not be null.
        boolean force = (Boolean) p2;
        RequestDispatcher manager = this.manager;
        TaggedLogger log = manager.log;
        RequestImpl request = this.request;
        boolean handled = true;
        if (!request.getDisposed()) {
            // Compared against FALSE rather than unboxed, so a null readiness counts as ready.
            boolean notReady = kotlin.jvm.internal.Intrinsics.areEqual(ready, Boolean.FALSE);
            if (notReady && !force) {
                if (log != null) {
                    ExtendedLogger logger = log.logger;
                    if (logger.isEnabled(2)) {
                        LogMessage message = logger.warnWith("Delayed result not ready: '%s' -> %s: %s", ActivityTracker.describe(ready), request, manager);
                        if (message != null) {
                            log.withSpan(logger.getTagName(), 2, message);
                        } else if (message != null) {
                            log.logAt(2, message, logger.getTagName());
                        }
                    }
                }
                // Nothing is completed on this call, and the caller learns the result was not
                // consumed.
                handled = false;
            } else {
                if (log != null) {
                    ExtendedLogger logger = log.logger;
                    if (logger.isEnabled(4)) {
                        String kind = force ? "forced" : "ready";
                        LogMessage message = logger.warnWith("Delayed result %s: '%s' -> %s: %s", kind, ActivityTracker.describe(ready), request, manager);
                        if (message != null) {
                            log.withSpan(logger.getTagName(), 4, message);
                        } else if (message != null) {
                            log.logAt(4, message, logger.getTagName());
                        }
                    }
                }
                Object fallback = this.fallback;
                // With false, blocking also requires a non-final request state.
                boolean blocked = request.isBackgroundBlocked(false);
                manager.completeRequest(request, this.result, this.failure, fallback, blocked);
            }
        }

        return handled;
    }

    public DelayedResultHandler(RequestImpl request, RequestDispatcher manager, Object result, Object failure, Object fallback, ActivityTracker resultFormatter) {
        super(3);
        this.request = request;
        this.manager = manager;
        this.result = result;
        this.failure = failure;
        this.fallback = fallback;
        this.resultFormatter = resultFormatter;
    }
}
