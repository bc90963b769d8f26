/*
 * Handles the reply to a request that ConnectionCheck sent. A non-null reply is first unmarshalled
 * through prepareBundle and createRequest. On error, a busy code 430 is retried with a growing
 * delay unless matching requests are already in flight, and a code 76 on a background request is
 * retried after 250 ms; each retry is scheduled as a DeferredParseAction. Other errors go to the
 * callback. Without an error, a missing result fails unless the action's retry.value allows it,
 * and any other result is split by resolveResult. Unless unmarshalling failed, a connected client
 * on a non-sticky connection is then sent a status notice.
 */
package app.transaction2;

import android.os.PersistableBundle;

import app.context.ActionContextImpl;
import app.dispatch.DeferredParseAction;
import app.dispatch2.ActionConfig;
import app.dispatch2.ClientManagerImpl;
import app.dispatch2.FailureImpl;
import app.dispatch2.Failures2;
import app.dispatch2.MainThread;
import app.dispatch2.RequestFilter;
import app.dispatch2.RequestImpl;
import app.dispatch2.RequestView;
import app.ipc.BundleSource;
import app.ipc.MessageKey;
import app.ipc.MessengerClient;
import app.ipc.RequestInfo;

import client.internal.ServerTime;

import logging.ExtendedLogger;
import logging2.LogMessage;

import kotlin.Pair;
import kotlin.Triple;
import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

import io.renbeza.client.Action;
import io.renbeza.client.ClientStickiness;
import io.renbeza.client.FailureUtil;
import io.renbeza.client.Tier;

import java.util.ArrayList;
import java.util.LinkedList;

public final class RequestResultHandler extends Lambda implements Function3 {
    public final int retryCount;
    public final RequestImpl request;
    public final ClientSession session;
    public final ReplyHandler callback;
    public final ClientConnection result;
    public final ActionConfig options;
    public final MessageKey requestKey;
    public final Action action;

    public RequestResultHandler(
            int retryCount,
            RequestImpl request,
            ClientSession session,
            ReplyHandler callback,
            ClientConnection result,
            ActionConfig options,
            MessageKey requestKey,
            Action action)
    {
        super(3);
        this.retryCount = retryCount;
        this.request = request;
        this.session = session;
        this.callback = callback;
        this.result = result;
        this.options = options;
        this.requestKey = requestKey;
        this.action = action;
    }

    @Override
    public final Object invoke(Object object0, Object object1, Object object2) {
        MessengerClient context = (MessengerClient) object0;
        BundleSource resultKey = (BundleSource) object1;
        Object result = resultKey;
        Exception error = (Exception) object2;
        Object failure = error;
        ClientSession session = this.session;
        ReplyHandler callback = this.callback;
        ClientConnection connection = this.result;
        RequestImpl request = this.request;
        // Unmarshalling happens even when an error is present, so the callback can still get the
        // converted result alongside it.
        if(result != null) {
            MessageKey requestKey = this.requestKey;
            Action action = this.action;
            Pair pair = ClientSession.prepareBundle(session, connection, resultKey);
            PersistableBundle bundle = (PersistableBundle) pair.getFirst();
            FailureImpl convertedFailure = (FailureImpl) pair.getSecond();
            try {
                result = session.connector.createRequest(requestKey, request.info, action, bundle, convertedFailure, null, ((ActionContextImpl) resultKey).version);
            }
            catch(Exception exception1) {
                context.logger.logErrorMessage(6, exception1, "Unmarshall failed: %s -> process: %s", resultKey, action);
                // When unmarshalling fails, the original error, if any, is delivered instead of
                // the unmarshal exception, and the stickiness notice below is skipped.
                callback.invoke(null, failure == null ? exception1 : failure, connection.capabilities);
                return Unit.INSTANCE;
            }
        }

        // num1 stays 1 unless a retry is actually scheduled, and it decides whether the callback
        // runs at the end.
        int num1 = 1;
        if(failure != null) {
            int retryCount = this.retryCount;
            // Retries are considered only below 3 attempts; for example, retryCount 2 with a busy
            // error gives iteration 3 and a delay of 3 * 1500 = 4500 ms.
            if(retryCount < 3) {
                ServerTime completedState = request.completedState;
                RequestInfo requestId = request.info;
                Triple retry;
                // A request that already has a completed or pending state is never retried.
                if(completedState == null && request.pendingState == null) {
                    if(FailureUtil.hasFailureCode(error, 430)) {
                        ClientManagerImpl clientManager = session.config.getClientManager();
                        RequestFilter filter = new RequestFilter(request, 2);
                        LinkedList requests = RequestView.collectBackwards((ArrayList) clientManager.getHandler().filteredValues(), filter);
                        int size = requests.size();
                        // When other requests match the filter, no retry is made; the busy error
                        // is replaced by a local 430 failure, which is logged with the conflicting
                        // requests and later delivered.
                        if(size > 0) {
                            String message = error.getMessage();
                            FailureImpl failure1 = new FailureImpl(null, requestId, null, 430, 160, 0, Tier.LOCAL, message, error, 2381);
                            context.logger.logWith(6, "%d conflicting requests processing: %s: %s !~ %s", new Object[]{size, failure1, request, requests});
                            error = failure1.asFailureException(null);
                            retry = null;
                        }
                        else {
                            retryCount++;
                            // From retryCount 0 the first busy retry waits 1500 ms.
                            retry = new Triple("Renbeza busy", retryCount, retryCount * 1500L);
                        }
                    }
                    else if(Failures2.hasCode(error, 76) && request.clientOptions.inBackground) {
                        // A background disconnect retry always waits 250 ms and passes 3 as the
                        // iteration.
                        retry = new Triple("remote disconnect", 3, 250L);
                    }
                    else {
                        retry = null;
                    }
                }
                else {
                    retry = null;
                }

                if(retry != null) {
                    String retryLabel = (String) retry.getFirst();
                    int retryIteration = ((Number) retry.getSecond()).intValue();
                    long delayMillis = ((Number) retry.getThird()).longValue();
                    Integer retryAttempt = request.callbackCode;
                    int attempt;
                    if(retryAttempt != null) {
                        attempt = retryAttempt;
                    }
                    else {
                        attempt = 0;
                    }

                    // The attempt number is callbackCode plus one, so a null code gives attempt 1
                    // and the task name "r1:" followed by the request id.
                    attempt++;
                    // a scheduled retry takes over delivering the result
                    if(MainThread.schedule(delayMillis, context.logger, "r" + attempt + ":" + requestId, new DeferredParseAction(this.request, attempt, context, session, retryIteration, callback, retryLabel, this.requestKey)) != null) {
                        num1 = 0;
                    }

                    ExtendedLogger logger = context.logger;
                    if(logger != null && num1 == 0 && logger.isEnabled(5)) {
                        Object code = request.requestCode;
                        Object key = code == null ? "no code" : code;
                        // The converted failure only feeds this log line, because failure is reset
                        // to error right after the retry block.
                        FailureImpl failure2 = Failures2.toFailure(failure);
                        if(failure2 != null) {
                            failure = failure2;
                        }

                        LogMessage msg = logger.warnWith("Attempting retry in %dms, %s: (%s, %s) -> %s: %s", delayMillis, retryLabel, this.requestKey, key, request, failure);
                        if(msg != null) {
                            logger.withSpan(logger.getTagName(), 5, msg);
                        }
                        else if(msg != null) {
                            logger.logAt(5, msg, logger.getTagName());
                        }
                    }
                }

                // error may by now be the conflict exception built above, and that is what the
                // callback receives.
                failure = error;
            }

            if(num1 != 0) {
                callback.invoke(result, failure, connection.capabilities);
            }
        }
        else {
            ActionConfig options = this.options;
            if(result == null && !options.retry.value) {
                // The detail flag is set when the request is not read-only.
                callback.invoke(null, Failures2.updateDetailFlag(new FailureImpl(null, null, null, 470, 5000, 0, Tier.REMOTE, "no result", null, 3407), !request.getReadOnly()), connection.capabilities);
            }
            else {
                // resolveResult gets the retry.optional flag and returns the value and failure
                // that are passed on.
                Pair pair1 = request.resolveResult(result, options.retry.optional);
                callback.invoke(pair1.getFirst(), (FailureImpl) pair1.getSecond(), connection.capabilities);
            }
        }

        // This notice runs after every path except the early return on an unmarshal failure.
        ClientStickiness stickiness = connection.stickiness;
        ClientConnector client = connection.client;
        if(stickiness == ClientStickiness.NONE && client.isConnected()) {
            client.notifyStatus("non sticky");
        }

        return Unit.INSTANCE;
    }
}
