/*
 * Routes one callback result, by kind, to one of four handlers, with the two stored objects as
 * that handler's inputs. Kinds 0 and 1 wrap a caller callback. Kind 2 and any other kind pass the
 * result and failure directly to the ClientSamples and DataSamples helpers.
 */
package app.dispatch2;

import io.renbeza.client.CallerCallback;
import io.renbeza.client.Capabilities;
import io.renbeza.client.Client;
import io.renbeza.client.ClientManager;
import io.renbeza.client.ClientUtil;
import io.renbeza.client.Failure;
import io.renbeza.client.Logger;
import io.renbeza.client.samples.ClientSamples;
import io.renbeza.client.samples.DataSamples;
import io.renbeza.client.OutputType;

import java.util.List;
import java.util.Map;

import app.dispatch.ClientCallbackTask;

public final class CallbackDispatcher implements CallerCallback {
    public final int kind;
    public final Object first;
    public final Object second;

    public CallbackDispatcher(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void invoke(Object obj, Failure failure) {
        // The casts depend on kind. The constructor's caller must pair kind with matching first,
        // second and result types, or a ClassCastException follows.
        switch (kind) {
            case 0:
                {
                    CallerCallback callback = (CallerCallback) this.first;
                    LooperHandler threadHandler = (LooperHandler) this.second;
                    Client client = (Client) obj;
                    try {
                        callback.invoke(client, failure);
                    } finally {
                        ClientUtil.close(threadHandler);
                    }
                    return;
                }
            case 1:
                {
                    CallerCallback callback = (CallerCallback) this.first;
                    ClientManagerImpl clientManager = (ClientManagerImpl) this.second;
                    Capabilities capabilities = (Capabilities) obj;
                    // A null callback drops the result. Otherwise the result is posted with code
                    // 20 to the manager's handler instead of running here.
                    if (callback != null) {
                        clientManager.postToHandler(clientManager, 20, new ClientCallbackTask(callback, capabilities, failure, 4));
                    }
                    return;
                }
            case 2:
                // Kind 2 treats first as a Logger, second as a ClientManager and the result as a
                // Map.
                ClientSamples.a((Logger) this.first, (ClientManager) this.second, (Map) obj, failure);
                return;
            default:
                DataSamples.a((Logger) this.first, (OutputType) this.second,
                        (List) obj, failure);
                return;
        }
    }
}
