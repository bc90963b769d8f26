package tasks;

import app.dispatch2.CapabilityNode;
import app.dispatch2.ClientCapabilities;
import app.dispatch2.FailureImpl;
import app.transaction2.ClientConnection;
import app.transaction2.ClientConnector;

import factory.ClientFactory;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

/**
 * What ClientManagerImpl.connect hands to the connector (kind 1): once the connector is ready or
 * has failed, the caller's callback gets the failure (null on success) and the capabilities that
 * are known then.
 */
public final class ConnectTask extends Lambda implements Function2 {
    public final CapabilityNode quarantine;
    public final Function2 callback;
    public final ClientConnector connector;
    public final int kind;

    public ConnectTask(CapabilityNode quarantine, Function2 callback, ClientConnector connector, int kind) {
        super(2);
        this.quarantine = quarantine;
        this.callback = callback;
        this.connector = connector;
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object arg1, Object arg2) {
        ClientConnection connection = (ClientConnection) arg1;
        Exception error = (Exception) arg2;
        FailureImpl failure = error != null ? ClientFactory.toFailure(error, null, null) : null;
        // The connection's capabilities, or the ones of the quarantine check when none connected.
        ClientCapabilities capabilities = connection != null ? connection.capabilities
                : quarantine != null ? quarantine.capabilities : null;
        callback.invoke(failure, capabilities);
        return Unit.INSTANCE;
    }
}
