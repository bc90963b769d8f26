/*
 * Binds a client to a remote service through a ServiceConnector, runs callbacks on the bound
 * ClientConnection, and turns failures into FailureException values while deciding whether to keep
 * or drop the binding. A session counts as live only while sessionId is non-null and the connector
 * reports itself bound, and currentSession returns a host only in that state. Callers either get
 * the live host at once or are queued in pendingCallbacks, where only the first queued caller
 * starts a bind. handleFailure, disconnect and notifyStatus all finish by clearing sessionId, so
 * each of them ends the live session. startRequest sends a request whose payload is the client's
 * stickiness option.
 */
package app.transaction2;

import app.holder.StateHolder;
import app.connect.BoundServiceConnection;
import app.connect.LoggingAppContext;
import app.connect.ServiceConnector;
import app.connect.ServiceIntentQueue;
import app.discovery.ComponentQuery;
import app.discovery.QueryContext;
import app.dispatch.ClientCallbackTask;
import app.dispatch2.BranchingFunction;
import app.dispatch2.CapabilityNode;
import app.dispatch2.FailureImpl;
import app.dispatch2.Failures2;
import app.dispatch2.QuarantineManager;
import app.dispatch2.RenbezaClient;
import app.entries.EntryFunction;
import factory.ClientFactory;
import app.ipc.DirectedOffset;
import app.transaction.TransactionMarshaller;
import kotlin.jvm.functions.Function2;
import client.internal.NullEntry;
import client.internal.TimedValue;
import client.internal.TimestampedValue;
import format.Formatter2;
import io.renbeza.client.Failure;
import io.renbeza.client.FailureException;
import io.renbeza.client.Tier;
import keys.PresetSource;
import logging.ExtendedLogger;
import pool.ObjectPool;

import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.LinkedList;

public final class ClientConnector {

    public static final ObjectPool pool = new ObjectPool(3);

    public static final Object LOCK = new Object();
    public static final HashMap cache = new HashMap<>();
    public static ClientConnector instance;

    public final RenbezaClient context;
    public final QueryContext connection;
    public final TransactionMarshaller settings;
    public final ServiceConnector stateManager;
    public final ExtendedLogger logger;
    /**
     * Callbacks waiting for a session; every access synchronizes on the list itself.
     */
    public final LinkedList pendingCallbacks;
    /**
     * Together with stateManager.isBound() this decides isConnected; the failure and disconnect
     * paths set it to null.
     */
    public String sessionId;

    public ClientConnector(RenbezaClient client, ComponentQuery query, TransactionMarshaller settings) {
        this.context = client;
        this.settings = settings;
        this.connection = query.queryContext;
        this.logger = this.connection.log;
        // stateManager holds the activeConnection that currentSession, handleFailure and bind read
        // the host from.
        this.stateManager = new ServiceConnector(new LoggingAppContext(this.connection, query), this);
        this.pendingCallbacks = new LinkedList<>();
    }

    /**
     * Builds a request on the host with the DEFAULT preset, sets its payload to the client's
     * stickiness option, and sends it with a ConnectionResultHandler that wraps callback, host,
     * stateConfig and autoDispose; with no host nothing is sent and null is returned.
     */
    public static final DirectedOffset startRequest(
            Function2 callback, ClientConnection serviceHost, ClientConnector stateConfig, boolean autoDispose
    ) {
        ClientConnection host = serviceHost;

        if (host != null) {
            RequestBuilder entry = host.createRequest(PresetSource.DEFAULT);

            entry.payload = stateConfig.context.options.getStickiness();

            return host.sendRequest(entry, null, new ConnectionResultHandler(callback, host, stateConfig, autoDispose));
        } else return null;
    }

    /**
     * Collapses the tier to two values (LOCAL stays LOCAL, any other tier becomes REMOTE) and
     * passes the new failure through handleFailure so the session side effects apply to it too.
     */
    public final FailureException createFailure(int code, String message, int detailed, Tier tier, boolean findLabel) {
        FailureException failure = (new FailureImpl(
                        null, null, null, code, Integer.valueOf(detailed), 0,
                        tier != Tier.LOCAL ? Tier.REMOTE : Tier.LOCAL,
                        message, null, 3407
                )
            ).asFailureException(null);
        return this.handleFailure(failure, tier, findLabel);
    }

    /**
     * Normalizes any exception into a FailureImpl and a FailureException, then either reports the
     * failure and keeps the service, or unbinds and disposes the host, and returns the exception
     * in both cases.
     */
    public final FailureException handleFailure(Exception failure, Tier tier, boolean findLabel) {
        final FailureException exception;
        FailureImpl failure1;
        if (failure instanceof FailureException) {
            failure1 = (FailureImpl)((FailureException) failure).getFailure();
            exception = (FailureException)failure;
        } else {
            failure1 = ClientFactory.toFailure(failure, null, null);
            exception = failure1.asFailureException(null);
        }

        // Called with null, this yields the failure's current detail flag; it is set to TRUE
        // further down only when findLabel was requested and the flag was not already set.
        final boolean flagged = Failures2.updateDetailFlag(failure1, null);

        final BoundServiceConnection active = this.stateManager.activeConnection;
        final ClientConnection host = active != null ? (ClientConnection) active.connectedSlot.value() : null;

        boolean keepService;
        // Example: no host, findLabel false and an unflagged failure give keepService false, so
        // the connection is unbound with the failure message.
        if (host != null && host.hasPendingRequests() || (findLabel || flagged)) {
            keepService = true;
        } else {
            keepService = false;
        }

        // Flagged or local failures are first written into the host's current request through an
        // EntryFunction, before any error is reported.
        if ((flagged || tier == Tier.LOCAL) && host != null) {
            if (findLabel && !flagged) {
                Failures2.updateDetailFlag(failure1, Boolean.TRUE);
            }

            host.refreshRequest((RequestBuilder) new EntryFunction(19, failure1).invoke(host));
        }

        if (keepService) {
            if (host != null) {
                // The second argument is true when the failure's origin is not local.
                host.channel.handleError(exception, !Failures2.originOf(exception, Tier.LOCAL, false).getLocal());
            }
            sessionId = null;
            // A REMOTE-tier failure keeps the binding; any other tier unbinds, using the exception
            // as the reason.
            if (tier != Tier.REMOTE) {
                stateManager.unbind(exception);
            }
        } else {
            stateManager.unbind(failure1.message);

            if (host != null) {
                boolean disposed;
                // The disposed state is read and released is set under the host's monitor, so
                // concurrent failures agree on what the prior state was.
                synchronized (host) {
                    disposed = host.getDisposed();
                    host.released = true;
                }

                // only the first disposal cancels the host and notifies the client
                if (!disposed) {
                    host.idleTimer.cancel();
                    RenbezaClient client = host.client.context;
                    // The failure callback is posted to the client's configured handler instead of
                    // running inline.
                    client.getClientManager().postToHandler(
                            client.options.getClientHandler(),
                            20,
                            new ClientCallbackTask(
                                    host,
                                    null,
                                    failure1,
                                    7
                            )
                    );
                }
            }
        }

        // Every path leaves sessionId null.
        sessionId = null;
        return exception;
    }

    /**
     * Only the host is told about the error; the binding is not touched here. The session id is
     * cleared even when there is no host.
     */
    public final void disconnect(int code, int subCode, String reason) {
        ClientConnection host = this.currentSession();
        if (host != null) {
            host.reportError(code, subCode, reason, true);
        }

        sessionId = null;
    }

    /**
     * Writes the entry name into the host's current request, then unbinds using that name as the
     * reason.
     */
    public final void notifyStatus(String workflowEntryName) {
        ClientConnection host = this.currentSession();
        if (host != null) {
            host.refreshRequest((RequestBuilder) new EntryFunction(20, workflowEntryName).invoke(host));
        }

        this.stateManager.unbind(workflowEntryName);
        sessionId = null;
    }

    /**
     * Turns object into a reason: null stays null, a Throwable is kept, a Failure becomes its
     * exception, and anything else becomes its toString(). Returns whether the resulting state
     * entry has a timestamp.
     */
    public final boolean bind(Object object, Function2 callback) {
        final ServiceConnector connector = this.stateManager;
        final Object reason;
        if (object == null) {
            reason = null;
        } else if (object instanceof Throwable) {
            reason = object;
        } else if (object instanceof Failure) {
            reason = ((Failure) object).asFailureException();
        } else {
            reason = object.toString();
        }

        final ReplyHandler bindCallback = new ReplyHandler(this, callback);
        final TimedValue boundTime = connector.bindingSuffix;
        final ServiceIntentQueue queue = connector.connectionState;

        Object state;
        int pendingCount;
        // The labeled block lets the already-bound shortcut skip queueing and still reach the
        // shared failure check below.
        bound: {
            // without a failure reason an already bound host is handed over directly
            if (reason == null) {
                BoundServiceConnection active = connector.activeConnection;
                ClientConnection host = active != null ? (ClientConnection) active.connectedSlot.value() : null;
                if (host != null) {
                    bindCallback.invoke(host.component, host, null);
                    synchronized (queue) {
                        pendingCount = queue.count;
                    }
                    state = boundTime;
                    break bound;
                }
            }

            StateHolder holder = new StateHolder(bindCallback, connector, 25);
            // With a reason the holder is queued. Without one, a new binding starts only when
            // bindingSuffix has no timestamp yet, so a binding already under way is not restarted.
            if (reason != null) {
                state = connector.enqueue(holder, reason);
            } else {
                if (!boundTime.hasTimestamp()) {
                    queue.reset(null);
                    connector.startBinding(holder);
                }
                // Copies time and value under the lock so that the NullEntry holds a consistent
                // pair.
                synchronized (boundTime.lock) {
                    state = new NullEntry(boundTime.time, boundTime.value);
                }
            }
            synchronized (queue) {
                pendingCount = queue.count;
            }
        }

        TimestampedValue entry = (TimestampedValue) state;
        // If other requests are queued and the state has no timestamp, the callback receives a 410
        // "cannot bind" failure. Its cause is the object if it is a Throwable or a FailureImpl,
        // and its tier comes from the object, defaulting to LOCAL.
        if (pendingCount > 0 && !entry.hasTimestamp()) {
            Tier tier = Failures2.originOf(object, Tier.LOCAL, true);
            Throwable cause = object instanceof Throwable ? (Throwable) object
                    : object instanceof FailureImpl ? ((FailureImpl) object).asFailureException(null) : null;
            callback.invoke(null,
                    new FailureImpl(null, null, null, 410, 60, 0, tier, "cannot bind", cause, 2383).asFailureException(null));
        }
        return entry.hasTimestamp();
    }

    /**
     * With silent set, an active quarantine fails the callback at once and returns false; a live
     * session runs the callback at once and returns true.
     */
    public final boolean runWhenReady(boolean silent, Function2 callback) {
        FailureException error;
        CapabilityNode descriptor;
        if (silent && (descriptor = QuarantineManager.INSTANCE.computeQuarantine(310)) != null) {
            error = descriptor.descriptor.asFailureException(null);
        } else {
            error = null;
        }
        if (error != null) {
            callback.invoke(null, error);
            return false;
        }

        ClientConnection host = this.currentSession();
        if (host != null) {
            callback.invoke(host, null);
            return true;
        }

        boolean alreadyWaiting;
        synchronized (this.pendingCallbacks) {
            this.pendingCallbacks.add(callback);
            // Only the first waiting callback starts a bind. For example, a second caller sees
            // size 2 and returns true without binding again.
            alreadyWaiting = this.pendingCallbacks.size() > 1;
        }
        return alreadyWaiting || this.bind(null, new BranchingFunction(3, this));
    }

    public final boolean isConnected() {
        // Both conditions are needed: a bound connector without a session id does not count as
        // connected.
        return this.sessionId != null && this.stateManager.isBound();
    }

    public final ClientConnection currentSession() {
        if (this.isConnected()) {
            BoundServiceConnection active = this.stateManager.activeConnection;
            if (active != null) {
                return (ClientConnection) active.connectedSlot.value();
            }
        }
        return null;
    }

    /**
     * The bound service of the current session, or null when there is none or the package manager
     * does not know it.
     */
    public final ConnectorBinding getBinding() {
        ClientConnection host = this.currentSession();
        if (host == null) {
            return null;
        }
        try {
            // Flags of 0 ask getServiceInfo for no extra metadata; an unknown component is caught
            // below and gives null.
            return new ConnectorBinding(host, this.connection.application.getPackageManager().getServiceInfo(host.component, 0));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    public final String toString() {
        Object[] values = new Object[2];
        boolean bound = this.stateManager.isBound();
        values[0] = bound;

        // values[1] is filled inline; the last argument is true when there is no session id or the
        // connector is not bound.
        return Formatter2.format(this, "ClientConnector", values, (values[1] = this.sessionId) == null || !bound);
    }
}
