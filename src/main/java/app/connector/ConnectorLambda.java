package app.connector;

import app.dispatch2.BranchingFunction;
import app.transaction2.ClientConnection;
import app.transaction2.ConnectionResultHandler;
import app.transaction2.RequestBuilder;

import keys.MessageIds;
import keys.SharedKeys;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

import java.util.List;

/**
 * What the log offloader hands to the connector (kind 1): once connected it sends the log lines to
 * the service, and the callback gets the service's acknowledgement (only TRUE counts) or the
 * failure.
 */
public final class ConnectorLambda extends Lambda implements Function2 {
    public final Function2 callback;
    public final List lines;
    public final int kind;

    public ConnectorLambda(Function2 callback, List lines, int kind) {
        super(2);
        this.callback = callback;
        this.lines = lines;
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object arg1, Object arg2) {
        ClientConnection connection = (ClientConnection) arg1;
        Exception error = (Exception) arg2;
        if (connection == null || error != null) {
            callback.invoke(null, error);
            return Unit.INSTANCE;
        }
        RequestBuilder builder = connection.createRequest(MessageIds.OFFLOAD_LOGS);
        builder.payload = lines.toArray(new String[0]);
        connection.sendRequest(builder, null, new ConnectionResultHandler(SharedKeys.anyKey, new BranchingFunction(4, callback), false, builder));
        return Unit.INSTANCE;
    }
}
