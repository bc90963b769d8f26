package app.transaction2;

import android.content.pm.ServiceInfo;

/**
 * The service that a connector is bound to: its connection and its info from the package manager.
 */
public final class ConnectorBinding {
    public final ClientConnection connection;
    public final ServiceInfo info;

    public ConnectorBinding(ClientConnection connection, ServiceInfo info) {
        this.connection = connection;
        this.info = info;
    }
}
