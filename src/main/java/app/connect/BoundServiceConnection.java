package app.connect;

import app.dispatch.RequestTask2;
import app.holder.StateHolder;
import app.transaction2.ClientConnection;
import app.transaction2.ClientConnector;

import client.internal.TimedValue;

import logging.ExtendedLogger;

import remote.ConnectionCallback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

/**
 * The connection of one bind of a ServiceConnector. When the service connects it makes the
 * ClientConnection over the service's binder, watches the binder's death and hands the connection
 * to the bind's callback (bindingConfig holds it). A disconnect, a dead binding or binder and a
 * null binding fail the bind and unbind (RequestTask2 kind 9).
 */
public final class BoundServiceConnection implements ServiceConnection, IBinder.DeathRecipient {
    public final ServiceConnector host;
    public final StateHolder bindingConfig;

    /** The ClientConnection of the connected service, stamped when it connected. */
    public final TimedValue connectedSlot = new TimedValue();

    /** The component that disconnected, stamped when it did. */
    public final TimedValue disconnectedSlot = new TimedValue();

    /** The component whose binding broke last, stamped when it broke. */
    public final TimedValue bindingSlot = new TimedValue();

    public BoundServiceConnection(ServiceConnector host, StateHolder bindingConfig) {
        this.host = host;
        this.bindingConfig = bindingConfig;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        ClientConnector client = host.dispatcher;
        ClientConnection connection = new ClientConnection(client, client.settings, name, binder);
        TimedValue.updateUnchecked(connectedSlot, connection);
        ExtendedLogger logger = host.logger;
        if (logger.isEnabled(4)) {
            logger.logWith(4, "Connected: %s -> %s", name, this);
        }
        try {
            binder.linkToDeath(this, 0);
        } catch (RemoteException e) {
            // The service died before its death could be watched.
            logger.logFull(5, e, "Cannot watch: %s -> %s", name, this);
            broken(name, "binder died");
            return;
        }
        // The bind's callback is told once: it starts the exchange with the service.
        ConnectionCallback callback = (ConnectionCallback) bindingConfig.primary;
        if (callback != null) {
            bindingConfig.primary = null;
            callback.invoke(name, connection, null);
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        TimedValue.updateUnchecked(disconnectedSlot, name);
        broken(name, "disconnected");
    }

    @Override
    public final void onBindingDied(ComponentName name) {
        broken(name, "binding died");
    }

    @Override
    public final void onNullBinding(ComponentName name) {
        broken(name, "null binding");
    }

    @Override
    public final void binderDied() {
        // Called on a binder thread: the connector's state is handled on the main thread.
        ClientConnection connection = (ClientConnection) connectedSlot.value();
        final ComponentName name = connection != null ? connection.component : null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                broken(name, "binder died");
            }
        });
    }

    /** Stamps the break, fails the bind with the label and unbinds. */
    public final Object broken(ComponentName name, String label) {
        TimedValue.updateUnchecked(bindingSlot, name);
        return new RequestTask2(this, host, label, name, 9).invoke();
    }
}
