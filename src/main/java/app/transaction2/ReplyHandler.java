/*
 * A three-argument callback whose behaviour depends on which constructor built it. Kind 0 handles
 * a reply on a ClientConnection: it calls rescheduleIdle, runs the reply through processIncoming
 * and hands the outcome to the wrapped callback. Kind 1 handles the result of binding to a
 * service, starting a request on success or passing the failure on. Kind 2 lets only the first
 * invocation through. The ConnectionCallback overload forwards to the generic invoke.
 */
package app.transaction2;

import app.dispatch2.ClientCapabilities;
import app.dispatch2.FailureImpl;
import app.ipc.BundleSource;
import app.ipc.MessengerClient;

import io.renbeza.client.FailureUtil;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;
import kotlin.Function;

import android.content.ComponentName;

import remote.ConnectionCallback;
import remote.RemoteBinding;
import kotlin.Unit;

public final class ReplyHandler extends Lambda implements Function3, ConnectionCallback {

    @Override
    public Object invoke(Object p1, Object p2, Object p3) {
        switch (kind) {
            case 0:
                ClientConnection cc = (ClientConnection)state;

                // rescheduleIdle runs before processing, so it happens even when processIncoming
                // or the callback throws.
                cc.rescheduleIdle((BundleSource) p2);

                try
                {
                    Function3 callback = (Function3) this.callback;

                    callback.invoke(p1, p2, ClientConnection.processIncoming(cc, "reply", (BundleSource) p2, (Exception)p3));
                }
                catch (Exception ex) {
                    MessengerClient messengerClient = (MessengerClient)p1;
                    messengerClient.handleError(ex, false);
                }
                return Unit.INSTANCE;
            case 1:
                Object cc2 = p2;
                Exception e = (Exception) p3;

                ClientConnector serviceConnector = (ClientConnector)state;

                Function2 biCallback = (Function2) callback;
                if (e == null) {
                    // A null from startRequest means no request could start, so a 440 "no
                    // connection" failure is bound instead.
                    if (ClientConnector.startRequest(biCallback, (ClientConnection)cc2, serviceConnector, false) == null) {
                        Object fe = new FailureImpl(null, null, null, 440, null, 0, null, "no connection", null, 3567);

                        serviceConnector.bind(fe, biCallback);
                    }
                } else {
                    Exception cause = (Exception)e;
                    ClientConnector sc = serviceConnector;

                    // Failures with code 410 go through the connector's bind; other errors reach
                    // the callback directly with a null connection.
                    if (FailureUtil.hasFailureCode(cause, 410)) {

                        sc.bind(e, biCallback);
                        return Unit.INSTANCE;
                    }

                    biCallback.invoke(null, e);
                }

                return Unit.INSTANCE;
            default:
                ClientCapabilities capabilities = (ClientCapabilities)p3;
                AtomicBoolean atomicBoolean = (AtomicBoolean) state;

                // The flag flips once: if two replies arrive, the first sets it to true and is
                // forwarded, and the second finds it true and is dropped.
                if (atomicBoolean.compareAndSet(false, true)) {
                    ((Function3)callback).invoke(p1, p2, capabilities);
                }

                return Unit.INSTANCE;
        }
    }


    public final int kind;


    public ReplyHandler(AtomicBoolean state, Function3 lambdaBase) {
        super(3);
        kind = 2;
        this.state = state;
        this.callback = (Lambda)lambdaBase;

    }

    public final Object state;


    public ReplyHandler(ClientConnection connection, Function3 lambdaBase) {
        super(3);
        kind = 0;
        state = connection;
        callback = (Lambda)lambdaBase;

    }

    public ReplyHandler(ClientConnector clientConnector, Function2 callback) {
        super(3);
        kind = 1;
        this.state = clientConnector;
        this.callback = callback;

    }

    public final Function callback;

    /** As the callback of a bind (kind 1): the connected service's connection or the failure. */
    @Override
    public Object invoke(ComponentName name, RemoteBinding binding, Exception error) {
        return invoke((Object) name, (Object) binding, (Object) error);
    }
}
