/*
 * Runs as a three-argument callback once a request has been obtained. It stores the elapsed time
 * on the request and logs it at a severity picked from that time and the connection flag. It then
 * registers the request through a mode-0 PendingRequestTask while holding the dispatcher's lock.
 * Finally it hands the request to RequestDispatcher.dispatch with a task chosen by whether a
 * handler is present and whether registration returned a value. The seven constructor fields are
 * set once and only read by invoke.
 */
package app.dispatch2;

import io.renbeza.client.Action;
import io.renbeza.client.CallerCallback;
import io.renbeza.client.RequestHandlerOnRequest;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;
import client.internal.IdentifiedValue;
import format.Formatter2;
import app.logging.TaggedLogger;
import logging2.LogMessage;
import app.dispatch.RequestTask;
import app.dispatch.RequestTask2;
import app.action.CallbackDispatcher;

public final class ObtainedRequestTask extends Lambda implements Function3 {
    public final long startTime;
    public final boolean connected;
    public final RequestDispatcher client;
    public final RequestHandlerOnRequest handler;
    public final Action action;
    public final Long deadline;
    public final CallerCallback callback;

    public final Object invoke(Object first, Object second, Object third) {
        RequestImpl request = (RequestImpl) first;
        // The second argument is kept as the result when request is null, because registration
        // below only runs for a non-null request.
        Object tracked = second;
        ClientCapabilities capabilities = (ClientCapabilities) third;
        if (request != null) {
            long elapsed = System.currentTimeMillis() - this.startTime;
            request.obtainTime = elapsed;
            // The slow threshold is 1500 ms when already connected and 5000 ms otherwise; e.g.
            // 2000 ms elapsed gives severity 5 when connected but 3 when not.
            int threshold = this.connected ? 1500 : 5000;
            TaggedLogger logger = this.client.client.getLogger();
            int severity = elapsed >= (long) threshold ? 5 : 3;
            boolean wasConnected = this.connected;
            if (logger != null && logger.logger.isEnabled(severity)) {
                LogMessage msg = logger.logger.warnWith("Request obtained after ~%dms when %s connected: %s", new Object[]{elapsed, wasConnected ? "already" : "not", request});
                if (msg != null) {
                    logger.withSpan(logger.logger.getTagName(), severity, msg);
                } else if (msg != null) {
                    logger.logAt(severity, msg, logger.logger.getTagName());
                }
            }

            RequestDispatcher dispatcher = this.client;
            IdentifiedValue identity = dispatcher.dispatcher;
            // Registration runs while holding the lock on identity.value. tracked becomes whatever
            // Formatter2.evaluate returns for the mode-0 task, which yields a FailureImpl when too
            // many requests are pending and null otherwise.
            synchronized (identity.value) {
                tracked = Formatter2.evaluate(identity, null, new PendingRequestTask(dispatcher, request, 0), 5);
            }
        }

        Object pendingResult = tracked;
        RequestHandlerOnRequest handler = this.handler;
        // A non-null pendingResult switches the dispatch code from 10 to 110 on both branches
        // below; with a handler it also swaps RequestTask for a CallbackDispatcher that receives
        // the result.
        byte requestCode = 10;
        if (handler != null) {
            if (pendingResult != null) {
                RequestDispatcher target = this.client;
                target.dispatch(request, 110, new CallbackDispatcher(target, this.action, capabilities, this.deadline, pendingResult, 3));
            } else {
                RequestDispatcher target = this.client;
                target.dispatch(request, requestCode, new RequestTask(target, request, handler, 1));
            }
        } else {
            RequestDispatcher target = this.client;
            if (pendingResult != null) {
                requestCode = 110;
            }

            target.dispatch(request, requestCode, new RequestTask2(target, request, pendingResult, this.callback, 3));
        }

        return Unit.INSTANCE;
    }

    public ObtainedRequestTask(long startTime, boolean connected, RequestDispatcher client, RequestHandlerOnRequest handler, Action action, Long deadline, CallerCallback callback) {
        // Arity 3 matches invoke's three arguments.
        super(3);
        this.startTime = startTime;
        this.connected = connected;
        this.client = client;
        this.handler = handler;
        this.action = action;
        this.deadline = deadline;
        this.callback = callback;
    }
}
