/*
 * Settles a request when a result or failure arrives, choosing the state to record, the value to
 * keep and whether to finish, keep waiting or resume later. It first ignores requests that are
 * already final, then checks the dispatcher's processed store. A request already completed there
 * keeps its stored outcome, and the new input is only logged; otherwise the state follows whether
 * a failure was supplied. The outcome code decides whether a DelayedResultHandler is attached
 * before the state is written back through the RequestDispatcher. The result is a Pair of the
 * outcome code and the chosen value.
 */
package app.dispatch2;

import io.renbeza.client.RequestState;

import app.logging.TaggedLogger;
import app.transaction2.ClientConnection;
import collections.CellJoiner;
import kotlin.Triple;
import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import logging2.LogMessage;
import kotlin.jvm.internal.Lambda;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class RequestCompletion extends Lambda implements Function0 {
    public final RequestImpl request;
    public final RequestDispatcher context;
    public final String tag;
    /**
     * Non-null means the request failed; it is logged, and if no fallback exists it becomes the
     * stored value.
     */
    public final Object result;
    /**
     * Value preferred over result whenever the request is not yet completed in the store.
     */
    public final Object fallback;
    public final ActivityTracker finisher;

    public RequestCompletion(RequestImpl requestImpl, RequestDispatcher requestDispatcher, String string, Object object, Object object2, ActivityTracker requestFinisher) {
        super(0);
        this.request = requestImpl;
        this.context = requestDispatcher;
        this.tag = string;
        this.result = object;
        this.fallback = object2;
        this.finisher = requestFinisher;
    }

    @Override
    public Object invoke() {
        boolean isFinal = this.request.state.getFinal();
        int outcome = 0;
        if (isFinal) {
            TaggedLogger log = this.context.log;
            Object result = this.result;
            log.logWith(5, "Request already final, ignoring result: '%s' -> %s: %s", this.tag, this.request, result == null ? this.fallback : result);
            // Outcome 0 with no value tells the caller nothing was settled.
            return new Pair(0, null);
        }
        // Looks up the processed entry by request id; only a COMPLETED entry changes how the new
        // input is treated.
        PendingRequest pendingRequest = (PendingRequest) ((LinkedHashMap) this.context.store.store.processed).get(this.request.requestId);
        Triple logSeparator;
        if ((pendingRequest != null ? pendingRequest.state : null) == RequestState.COMPLETED) {
            Object stored = pendingRequest.result;
            if (stored instanceof FailureImpl) {
                TaggedLogger log = this.context.log;
                if (log != null && log.logger.isEnabled(3)) {
                    FailureImpl failureImpl = (FailureImpl) stored;
                    Pair pair;
                    // A matching failure is logged as a warning without a throwable; a different
                    // one is logged as an error carrying the new Throwable, or for chunked
                    // requests the stored failure's exception.
                    if (failureImpl.matchesFailure(this.result)) {
                        pair = new Pair(Boolean.TRUE, null);
                    } else {
                        Object result = this.result;
                        if (result instanceof Throwable) {
                            pair = new Pair(Boolean.FALSE, result);
                        } else if (this.request.getChunked()) {
                            pair = new Pair(Boolean.FALSE, failureImpl.asFailureException(null));
                        } else {
                            pair = new Pair(Boolean.FALSE, null);
                        }
                    }
                    boolean bl = (Boolean) pair.getFirst();
                    Throwable throwable = (Throwable) pair.getSecond();
                    LogMessage logMessage;
                    if (bl) {
                        Object[] args = {this.tag, this.request, stored};
                        logMessage = log.logger.warnWith("Request already failed: '%s' -> %s: %s", args);
                    } else {
                        Object[] args = {this.tag, this.request, this.result, stored};
                        logMessage = log.logger.errorWith(throwable, "Request already failed, ignoring failure: '%s' -> %s: %s -> %s", args);
                    }
                    if (logMessage != null) {
                        log.withSpan(log.logger.getTagName(), 3, logMessage);
                    } else if (logMessage != null) {
                        log.logAt(3, logMessage, log.logger.getTagName());
                    }
                }
                // A stored failure stays FAILED; the chunked flag becomes the third element and,
                // when true, skips the outcome decision below, leaving outcome 0.
                logSeparator = new Triple(RequestState.FAILED, stored, this.request.getChunked());
            } else {
                // A completed entry without a stored result uses the fallback as its value.
                if (stored == null) {
                    stored = this.fallback;
                }
                TaggedLogger log = this.context.log;
                boolean hasFailure = this.result != null;
                if (log != null && hasFailure && log.logger.isEnabled(3)) {
                    Object result = this.result;
                    String[] labels = Failures2.ignoredPackages;
                    Throwable throwable = result instanceof Throwable ? (Throwable) result
                            : result instanceof FailureImpl ? ((FailureImpl) result).asFailureException(null) : null;
                    Object[] args = {this.tag, this.request, this.result, stored};
                    LogMessage logMessage = log.logger.errorWith(throwable, "Request already completed, ignoring failure: '%s' -> %s: %s -> %s", args);
                    if (logMessage != null) {
                        log.withSpan(log.logger.getTagName(), 3, logMessage);
                    } else if (logMessage != null) {
                        log.logAt(3, logMessage, log.logger.getTagName());
                    }
                }
                // A previously completed success keeps SUCCEEDED whatever the new input is.
                logSeparator = new Triple(RequestState.SUCCEEDED, stored, Boolean.FALSE);
            }
        } else {
            Object result;
            Object fallback;
            // Not yet completed: a non-null result means FAILED, and the value is the fallback
            // when present, else the result itself.
            logSeparator = new Triple((result = this.result) == null ? RequestState.SUCCEEDED : RequestState.FAILED,
                    (fallback = this.fallback) != null ? fallback : result, Boolean.FALSE);
        }
        RequestState requestState = (RequestState) logSeparator.getFirst();
        Object value = logSeparator.getSecond();
        boolean bl = (Boolean) logSeparator.getThird();
        // A missing resumed deadline becomes 0, which later rules out outcome 3.
        Long l2 = this.request.getOptions().getResumedDeadline();
        long l;
        if (l2 != null) {
            l = l2;
        } else {
            l = 0L;
        }
        // 1: done, 2: keep waiting in the foreground, 3: resume later within the deadline
        if (!bl) {
            // Only tag "B" can delay; every other tag finishes with outcome 1.
            if (this.tag.equals("B")) {
                if (!this.request.config.descriptor.inBackground) {
                    ClientConnection clientConnection = this.context.getTimers().handle.currentSession();
                    // Without a connected session there is nothing to wait for, so the request
                    // finishes.
                    if (clientConnection == null || !clientConnection.client.isConnected()) {
                        outcome = 1;
                    } else {
                        ClientManagerImpl clientManager = this.context.client.getClientManager();
                        RequestFilter requestFilter = new RequestFilter(this.request, 1);
                        // Another pending request matching the filter keeps this one waiting with
                        // outcome 2.
                        if ((PendingRequest) CellJoiner.firstOrNull(RequestView.collectBackwards((ArrayList) this.context.store.filteredValues(), requestFilter)) == null) {
                            // If background is not blocked the request finishes; if it is blocked,
                            // a non-zero deadline allows resuming later (3), otherwise it waits
                            // (2).
                            if (!this.request.isBackgroundBlocked(false)) {
                                outcome = 1;
                            } else if (l != 0L) {
                                outcome = 3;
                            } else {
                                outcome = 2;
                            }
                        } else {
                            outcome = 2;
                        }
                    }
                } else {
                    outcome = 2;
                }
            } else {
                outcome = 1;
            }
        }
        DelayedResultHandler resumeAction;
        // Only outcome 3 gets a handler, built from the chosen value, the fallback, the raw result
        // and the finisher.
        if (outcome >= 3) {
            resumeAction = new DelayedResultHandler(this.request, this.context, value, this.fallback, this.result, this.finisher);
        } else {
            resumeAction = null;
        }
        // Final states are stored with the handler and deadline; other states go through
        // updateState with the flag value 4.
        if (requestState.getFinal()) {
            this.context.storeRequest(this.request, requestState, resumeAction, l);
        } else {
            RequestDispatcher.updateState(this.context, this.request, requestState, null, resumeAction, l, 4);
        }
        return new Pair(outcome, value);
    }
}
