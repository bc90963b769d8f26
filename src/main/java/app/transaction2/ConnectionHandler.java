/*
 * Runs when the connector offers a session, or an error, on the retry path that
 * RemoteDisconnectRetry starts. With a session it sends a request-id request with a fixed 25000 ms
 * timeout. Its key is a preset combined with the dispatcher's dispatch limit, and the pending
 * runner travels with it as payload. The reply goes to ExecuteResultHandler with the retryable
 * flag given here. Without a session or with an error, the ReplyHandler gets the failure directly.
 */
package app.transaction2;

import android.os.Handler;

import app.dispatch2.ActionRunner;
import app.dispatch2.FailureImpl;
import app.ipc.MessageKey;
import app.ipc.Version;
import app.transaction.TransactionMarshaller;

import keys.DefaultPresets;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

import io.renbeza.client.Tier;

public final class ConnectionHandler extends Lambda implements Function2 {
    public final ReplyHandler callback;
    public final ClientSession session;
    public final ActionRunner pending;
    public final boolean retryable;
    public final Handler handler;
    public final Long timeout;

    public ConnectionHandler(
            ReplyHandler callback,
            ClientSession session,
            ActionRunner pending,
            boolean retryable,
            Handler handler,
            Long timeout)
    {
        super(2);
        this.callback = callback;
        this.session = session;
        this.pending = pending;
        this.retryable = retryable;
        this.handler = handler;
        this.timeout = timeout;
    }

    @Override
    public final Object invoke(Object object0, Object object1) {
        ClientConnection currentSession = (ClientConnection) object0;
        Exception error = (Exception) object1;
        ReplyHandler callback = this.callback;
        if(error != null) {
            callback.invoke(null, error, currentSession == null ? null : currentSession.capabilities);
        }
        else if(currentSession != null) {
            MessageKey presetKey = DefaultPresets.requestIdKey;
            ClientSession session = this.session;
            // The dispatch limit is the same value ClientSession uses as its id; the resulting key
            // goes to ExecuteResultHandler, which logs it and passes it to any retry it schedules.
            MessageKey messageKey_ = MessageKey.withMinor(presetKey, session.client.getDispatchLimit());
            TransactionMarshaller pipeline = session.pipeline;
            Version version = currentSession.requestState.version;
            TransactionBundles transactionHandle = (TransactionBundles) pipeline.primary;
            FailureBundleCodec failureCodec = (FailureBundleCodec) pipeline.secondary;
            BundleFactory connector = (BundleFactory) pipeline.tertiary;
            RequestBuilder request = new RequestBuilder(transactionHandle, failureCodec, connector, messageKey_, version);
            ActionRunner pending = this.pending;
            MessageKey requestKey = pending.bindKey(currentSession);
            // The runner is always attached, but its bound key replaces the builder's payload only
            // when binding yields a non-null key.
            request.runner = pending;
            if(requestKey != null) {
                request.payload = requestKey;
            }

            // 25000L is the send timeout in milliseconds.
            currentSession.sendRequest(request, 25000L, new ExecuteResultHandler(this.retryable, callback, currentSession, session, this.pending, this.handler, this.timeout, messageKey_));
        }
        else {
            // Reached when neither an error nor a session was delivered.
            callback.invoke(null, new FailureImpl(null, null, null, 480, 95, 0, Tier.LOCAL, "no connection", null, 3407), null);
        }

        return Unit.INSTANCE;
    }
}
