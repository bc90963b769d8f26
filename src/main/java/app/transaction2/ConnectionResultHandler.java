/*
 * Handles a three-argument reply (messenger client, bundle source, error) in one of two modes
 * fixed by the constructor. Mode 0 pulls one keyed value out of a reply's secondary bundle and
 * passes it with an error to a two-argument callback. Mode 1 finishes a service connection: it
 * checks the negotiated protocol version and requires a non-blank acceptance value. It then stores
 * that value as the session id, claims the connection-state queue, adopts the version, posts the
 * parsed capabilities and reports the connection. Otherwise it binds a failure through the
 * ClientConnector or schedules a reconnect.
 */
package app.transaction2;

import keys.BundleKey;
import keys.KeyGroup;
import keys.KeyGroupHolder;
import keys.SharedKeys;

import app.dispatch.ClientCallbackTask;
import app.dispatch.RequestTask2;
import app.dispatch2.ClientCapabilities;
import app.dispatch2.FailureImpl;
import app.dispatch2.Failures2;
import app.dispatch2.MainThread;
import app.dispatch2.RenbezaClient;
import app.bundle.BundleHelper;
import app.connect.ServiceConnector;
import app.connect.ServiceIntentQueue;
import app.ipc.BundleSource;
import app.ipc.MessengerClient;
import app.ipc.StaleRequestException;
import app.ipc.Version;
import logging.ExtendedLogger;
import logging2.LogMessage;

import app.context.ActionContextImpl;
import messaging.MessageFactory;

import android.content.ComponentName;
import android.os.BaseBundle;
import android.os.PersistableBundle;

import io.renbeza.client.FailureException;
import io.renbeza.client.Tier;

import java.util.LinkedList;

import kotlin.Function;
import kotlin.Unit;
import collections.CellJoiner;
import text.BinaryFormat;
import kotlin.jvm.internal.Lambda;
import runtime.Objects2;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class ConnectionResultHandler extends Lambda implements Function3 {
    @Override
    public Object invoke(Object var1, Object var2, Object var3) {
        // Mode 0 comes from the BundleKey constructor and mode 1 from the ClientConnector one; any
        // other value falls to the default branch, which is the mode 1 handling.
        switch (mode) {
            case 0:
                {
                    MessengerClient messengerClient = (MessengerClient) var1;
                    BundleSource source = (BundleSource) var2;
                    Exception error = (Exception) var3;
                    Lambda callback = (Lambda) this.callback;
                    BundleKey key = (BundleKey) this.owner;
                    Object result;

                    // The value is null when there is no source or its secondary bundle is absent.
                    if (source != null) {
                        KeyGroupHolder.instance.getClass();
                        BundleKey secondaryKey = KeyGroup.secondaryKey;
                        BaseBundle bundle = ((ActionContextImpl) source).bundleFor(secondaryKey);
                        if (bundle != null) {
                            result = bundle.get(key.name);
                        } else {
                            result = null;
                        }
                    } else {
                        result = null;
                    }

                    // A FailureException passes through with whatever value was found. Any other
                    // error is dropped: the callback then gets a 470 failure naming the key when
                    // the value is null and strict is false, and no error otherwise.
                    if (((error instanceof FailureException) ? (FailureException) error : null) != null) {
                        ((Function2) callback).invoke(result, error);
                    } else {
                        ((Function2) callback).invoke(result,
                                result == null && !this.strict
                                ? new FailureImpl(null, ((RequestBuilder) this.argument).resolveContext(), null, 470, Integer.valueOf(5000), 0, null,
                                "invalid/null response: " + key, null, 3533).asFailureException(null) : null);
                    }

                    return Unit.INSTANCE;
                }
            default:
                {
                    MessengerClient messengerClient = (MessengerClient) var1;
                    BundleSource source = (BundleSource) var2;
                    Exception error = (Exception) var3;

                    // A source with no error starts the handshake checks; anything else goes to
                    // the reconnect or failure branch below.
                    if (source != null && error == null) {
                        KeyGroup keyGroup = KeyGroupHolder.instance;
                        BundleKey anyKey = SharedKeys.anyKey;
                        keyGroup.getClass();
                        Object accepted;
                        // The acceptance value is read only from a KeyGroupHolder source's
                        // secondary bundle under anyKey; otherwise it stays null, which ends in
                        // "connection denied".
                        if (source instanceof KeyGroupHolder) {
                            KeyGroupHolder holder = (KeyGroupHolder) source;
                            keyGroup.getClass();
                            BundleKey secondaryKey = KeyGroup.secondaryKey;
                            PersistableBundle bundle = ((ActionContextImpl) holder).bundleFor(secondaryKey);
                            if (bundle != null) {
                                accepted = BundleHelper.getOptional(bundle, anyKey);
                            } else {
                                accepted = null;
                            }
                        } else {
                            accepted = null;
                        }

                        Version version = ((ActionContextImpl) source).version;

                        // The reply's version is accepted if it equals the version currently in
                        // requestState or appears in supportedVersions; otherwise the mismatch is
                        // logged at level 6 and a StaleRequestException is bound to the callback.
                        if (!Objects2.areEqual(version, ((ClientConnection) this.argument).requestState.version)
                                && !((ClientConnection) this.argument).requestState.supportedVersions.contains(version)) {
                            ExtendedLogger logger = messengerClient.logger;
                            Object[] var30 = new Object[3];
                            var30[0] = version;
                            ClientConnection connection = (ClientConnection) this.argument;
                            var30[1] = connection.requestState.supportedVersions;
                            var30[2] = connection;
                            logger.logWith(6, "Negotiated protocol is not supported, cannot connect: %s != %s: %s", var30);

                            ((ClientConnector) this.owner).bind(new StaleRequestException(source), (Function2) this.callback);
                        } else {
                            // the service reply has to carry a non-blank acceptance value
                            if (!Objects2.areEqual(accepted, Boolean.FALSE)) {
                                // Boolean.FALSE skips to the denial; any other value counts by its
                                // text, so "a1" becomes session id "a1", Boolean.TRUE becomes
                                // "true", and a blank string is denied.
                                String text;
                                if (accepted != null) {
                                    text = accepted.toString();
                                } else {
                                    text = null;
                                }

                                if (text != null && !BinaryFormat.isBlank(text)) {
                                    ClientConnector serviceConnector = (ClientConnector) this.owner;
                                    serviceConnector.sessionId = String.valueOf(accepted);
                                    ServiceConnector stateManager = serviceConnector.stateManager;
                                    ClientConnection connection = (ClientConnection) this.argument;
                                    ServiceIntentQueue queue = stateManager.connectionState;
                                    ServiceConnector queueOwner = (ServiceConnector) queue.owner;

                                    // While holding the queue's lock, this connection's component
                                    // is stored only if the client is still connected and neither
                                    // detail nor payload holds a component yet. It goes into both,
                                    // and the first pending intent is processed, so the first
                                    // connection to get here claims the queue. The nested blocks
                                    // re-enter the same monitor, which Java allows without
                                    // blocking.
                                    synchronized (queue) {
                                        if (connection.client.isConnected()) {
                                            ComponentName component = connection.component;
                                            ComponentName current;
                                            synchronized (queue) {
                                                current = (ComponentName) queue.detail;
                                            }
                                            if (current == null) {
                                                ComponentName bound;
                                                synchronized (queue) {
                                                    bound = (ComponentName) queue.payload;
                                                }
                                                if (bound == null) {
                                                    queue.detail = component;
                                                    queue.payload = component;
                                                    // peekFirst leaves the intent in the list and gives
                                                    // null when the list is empty.
                                                    queue.process(((LinkedList) queue.pendingIntents).peekFirst());
                                                    ExtendedLogger log = queueOwner.logger;
                                                    if (log != null && log.isEnabled(4)) {
                                                        LogMessage message = log.warnWith("__25903850d662b848a60da4d9a117a2d200b76fe56d9f80b014b43bd15414b376ab4c145a71b1ea4daa7f46088293ed3b__%s__0ac9a58383cf4c1e2ca3db35edf56e4f__%s",
                                                                connection, queueOwner);
                                                        if (message != null) {
                                                            log.withSpan(log.getTagName(), 4, message);
                                                        } else if (message != null) {
                                                            log.logAt(4, message, log.getTagName());
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    ClientConnection cc = (ClientConnection) this.argument;
                                    MessageFactory requestState = cc.requestState;
                                    Version previous = requestState.version;
                                    // Only a version from supportedVersions is adopted. If the
                                    // reply matched the current version but is not in that list,
                                    // the current version stays, and since it equals the reply no
                                    // change is logged.
                                    if (CellJoiner.contains(requestState.supportedVersions, version)) {
                                        requestState.version = version;
                                    }

                                    ExtendedLogger var4 = cc.client.logger;
                                    // The level-4 log entry is written only when the version
                                    // actually changed.
                                    boolean unchanged = Objects2.areEqual(version, previous);
                                    if (var4 != null && (!unchanged && var4.isEnabled(4))) {
                                        LogMessage cce = var4.warnWith("Negotiated protocol: %s -> %s: %s", previous, version, cc);
                                        if (cce != null) {
                                            var4.withSpan(var4.getTagName(), 4, cce);
                                        } else if (cce != null) {
                                            var4.logAt(4, cce, var4.getTagName());
                                        }
                                    }

                                    // Capabilities are the first element parsed from the reply; a
                                    // ClientCallbackTask carrying them is posted to the handler
                                    // taken from the client options.
                                    ClientCapabilities capabilities = (ClientCapabilities) cc.parseState(source).getFirst();
                                    RenbezaClient client = cc.client.context;
                                    client.getClientManager()
                                            .postToHandler(client.options.getClientHandler(), 20, new ClientCallbackTask(cc, capabilities, null, 7));

                                    ((Function2) this.callback).invoke((ClientConnection) this.argument, null);
                                    return Unit.INSTANCE;
                                }
                            }

                            // Reached when the acceptance value is Boolean.FALSE, null or blank: a
                            // 410 failure on the REMOTE tier is bound to the callback.
                            ClientConnector connector = (ClientConnector) this.owner;
                            Tier tier = Tier.REMOTE;
                            connector.bind(new FailureImpl(null, null, null, 410, Integer.valueOf(65), 0, tier, "connection denied", null,
                                    3407), (Function2) this.callback);
                        }
                    } else {
                        // No source or an error: unless strict is set, an error carrying code 61
                        // or 62 schedules a RequestTask2 retry 250 ms later. unscheduled drops to
                        // 0 only when MainThread.schedule returns non-null, and only then is the
                        // reconnect logged.
                        boolean strict = this.strict;
                        int unscheduled = 1;
                        if (!strict && Failures2.hasAnyCode(error, 61, 62)) {
                            MainThread instance = MainThread.instance;
                            if (MainThread.schedule(250L, messengerClient.logger, "c",
                                    new RequestTask2(messengerClient, (ClientConnector) this.owner, (ClientConnection) this.argument, (Function2) this.callback, 10)) != null) {
                                unscheduled = 0;
                            }

                            ExtendedLogger logger = messengerClient.logger;
                            ClientConnection connection = (ClientConnection) this.argument;
                            if (logger != null && (unscheduled == 0 && logger.isEnabled(5))) {
                                LogMessage message = logger.warnWith("Attempting reconnect on remote request: %s -> %s", connection, error);
                                if (message != null) {
                                    logger.withSpan(logger.getTagName(), 5, message);
                                } else if (message != null) {
                                    logger.logAt(5, message, logger.getTagName());
                                }
                            }
                        }

                        // Without a scheduled retry the failure is bound; when the source was null
                        // and no error came, a 410 "no reply" failure is built in its place.
                        if (unscheduled != 0) {
                            ClientConnector connector = (ClientConnector) this.owner;
                            if (error == null) {
                                Tier tier = Tier.REMOTE;
                                error = new FailureImpl(null, null, null, 410, Integer.valueOf(66), 0, tier, "no reply", null, 3407).asFailureException();
                            }
                            connector.bind(error, (Function2) this.callback);
                        }
                    }

                    return Unit.INSTANCE;
                }
        }
    }

    /**
     * Mode 0: owner is the key to look up, and argument is the RequestBuilder whose context goes
     * into the null-value failure.
     */
    public ConnectionResultHandler(BundleKey key, Function2 callback, boolean var3, RequestBuilder var4) {
        super(3);
        this.mode = 0;
        this.owner = (Object) key;
        this.callback = (Lambda) callback;
        this.strict = var3;
        this.argument = var4;
    }


    public final int mode;



    /**
     * Mode 1: owner is the ClientConnector that binds failures, and argument is the
     * ClientConnection being completed.
     */
    public ConnectionResultHandler(Function2 callback, ClientConnection p1, ClientConnector clientConnector, boolean var4) {
        super(3);
        this.mode = 1;
        this.strict = var4;
        this.owner = (Object) clientConnector;
        this.callback = callback;
        this.argument = p1;
    }

    /**
     * Mode 0 invokes it as a Function2 with value and error; mode 1 invokes it with the connection
     * or a failure.
     */
    public final Function callback;


    /**
     * In mode 0 it suppresses the null-value failure; in mode 1 it suppresses the reconnect on
     * codes 61 and 62.
     */
    public final boolean strict;



    /**
     * Typed Object because its meaning depends on mode; see the constructors.
     */
    public final Object owner;
    public final Object argument;
}
