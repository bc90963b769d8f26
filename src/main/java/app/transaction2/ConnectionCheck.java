/*
 * Runs once a connection attempt for a prepared RequestImpl finishes, with either a
 * ClientConnection or an error. An error, a missing connection or a connection to another
 * component than the one the request was built for is reported to the ReplyHandler as a failure.
 * Otherwise it builds a RequestBuilder from the session's marshaller and the connection's version
 * and sends it with the action's own timeout. The reply goes to a RequestResultHandler that
 * carries this attempt count for its retry limit.
 */
package app.transaction2;

import android.content.ComponentName;

import app.dispatch2.ActionConfig;
import app.dispatch2.ActionRunner;
import app.dispatch2.FailureImpl;
import app.dispatch2.RequestImpl;
import app.ipc.MessageKey;
import app.ipc.RequestInfo;
import app.ipc.Version;
import text.Strings;
import app.transaction.TransactionMarshaller;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import io.renbeza.client.Action;
import io.renbeza.client.Tier;

public final class ConnectionCheck extends Lambda implements Function2 {
    public final ReplyHandler callback;
    public final RequestImpl request;
    public final ClientSession session;
    public final int attempt;

    public ConnectionCheck(
            ReplyHandler callback,
            RequestImpl request,
            ClientSession session,
            int attempt)
    {
        super(2);
        this.callback = callback;
        this.request = request;
        this.session = session;
        this.attempt = attempt;
    }

    @Override
    public final Object invoke(Object object0, Object object1) {
        ClientConnection connection = (ClientConnection) object0;
        Exception error = (Exception) object1;
        ReplyHandler callback = this.callback;
        // A connect error takes precedence over any connection object, but that connection's
        // capabilities are still passed on when present.
        if(error != null) {
            callback.invoke(null, error, connection == null ? null : connection.capabilities);
        } else {
            ComponentName component = connection == null ? null : connection.component;
            RequestImpl request = this.request;
            // areEqual treats two nulls as equal, so a null connection with a request that has no
            // component falls through to the no-connection branch; if only one side is null, it
            // counts as a mismatch.
            if(!Intrinsics.areEqual(component, request.component)) {
                RequestInfo requestId = request.info;
                ComponentName connected;
                String packageName;
                if(connection != null && (connected = connection.component) != null) {
                    packageName = connected.getPackageName();
                } else {
                    packageName = null;
                }

                ComponentName expected = request.component;
                // For example, connected package a.b and expected package c.d give the message
                // "a.b != c.d"; a missing side is passed as null.
                String message = Strings.mismatch(packageName, " != ", expected == null ? null : expected.getPackageName());
                callback.invoke(null, new FailureImpl(null, requestId, null, 330, 121, 0, null, message, null, 3533), connection == null ? null : connection.capabilities);
            } else if(connection != null) {
                ActionRunner runner = request.config;
                ActionConfig options = runner.descriptor;
                Action action = runner.action;
                // The key bound from this connection identifies the outgoing request and is also
                // handed to RequestResultHandler for unmarshalling the reply.
                MessageKey requestKey = runner.bindKey(connection);
                ClientSession session = this.session;
                TransactionMarshaller pipeline = session.pipeline;
                // These casts rely on ClientSession having built the marshaller from a single
                // factory that implements all three types.
                TransactionBundles transactionHandle = (TransactionBundles) pipeline.primary;
                FailureBundleCodec failureCodec = (FailureBundleCodec) pipeline.secondary;
                BundleFactory connector = (BundleFactory) pipeline.tertiary;
                Version version = connection.requestState.version;
                RequestBuilder builder = new RequestBuilder(transactionHandle, failureCodec, connector, requestKey, version);
                builder.setRequest(request);
                // The timeout comes from the action descriptor rather than the fixed 25000 ms used
                // by ConnectionHandler; attempt becomes the handler's retryCount, and retries are
                // only considered while it is below 3.
                connection.sendRequest(builder, options.timeoutMillis, new RequestResultHandler(this.attempt, this.request, session, callback, connection, options, requestKey, action));
            } else {
                // Reached only when the request has no component and no connection was delivered.
                callback.invoke(null, new FailureImpl(null, null, null, 480, 96, 0, Tier.LOCAL, "no connection", null, 3407), null);
            }
        }

        return Unit.INSTANCE;
    }
}
