package app.transaction2;

import app.dispatch2.ClientCapabilities;
import app.dispatch2.FailureImpl;
import app.ipc.BundleSource;
import app.ipc.MessengerClient;

import io.renbeza.client.FailureUtil;

import java.util.concurrent.atomic.AtomicBoolean;

import functions.BiCallback;
import functions.SampleFunction;
import jvm.LambdaBase;
import core.FunctionBase;
import core.Unit;

public final class ReplyHandler extends LambdaBase implements SampleFunction {

    @Override
    public Object invoke(Object p1, Object p2, Object p3) {
        switch (kind) {
            case 0:
                ClientConnection cc = (ClientConnection)state;

                cc.rescheduleIdle((BundleSource) p2);

                try
                {
                    SampleFunction callback = (SampleFunction) this.callback;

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

                BiCallback biCallback = (BiCallback) callback;
                if (e == null) {
                    if (ClientConnector.startRequest(biCallback, (ClientConnection)cc2, serviceConnector, false) == null) {
                        Exception fe = new FailureImpl(null, null, null, 440, null, 0, null, "no connection", null, 3567);

                        serviceConnector.bind(fe, biCallback);
                    }
                } else {
                    Exception cause = (Exception)e;
                    ClientConnector sc = serviceConnector;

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

                if (atomicBoolean.compareAndSet(false, true)) {
                    ((SampleFunction)callback).invoke(p1, p2, capabilities);
                }

                return Unit.INSTANCE;
        }
    }


    public final int kind;


    public ReplyHandler(AtomicBoolean state, SampleFunction lambdaBase) {
        super(3);
        kind = 2;
        this.state = state;
        this.callback = (LambdaBase)lambdaBase;

    }

    public final Object state;


    public ReplyHandler(ClientConnection connection, SampleFunction lambdaBase) {
        super(3);
        kind = 0;
        state = connection;
        callback = (LambdaBase)lambdaBase;

    }

    public ReplyHandler(ClientConnector clientConnector, BiCallback callback) {
        super(3);
        kind = 1;
        this.state = clientConnector;
        this.callback = callback;

    }

    public final FunctionBase callback;

}
