/*
 * Routes an incoming Request to the code that processes it, chosen by the integer route fixed at
 * construction. Some routes hand the request to a Caller of a config or transaction class, others
 * call request.process() directly, and any route not listed falls through to the transaction
 * manager. The handler keeps no other state, so one instance sends every request the same way.
 */
package io.renbeza.client.config;

import io.renbeza.client.Request;
import io.renbeza.client.RequestHandlerOnRequest;
import io.renbeza.client.samples.FailureHandlingSamples;
import io.renbeza.client.samples.ProcessConfigSamples;
import io.renbeza.client.transaction.GetBatches;
import io.renbeza.client.transaction.GetTransactions;
import io.renbeza.client.transaction.TransactionManager;

public final class ConfigRequestHandler implements RequestHandlerOnRequest {

    public final int route;

    public ConfigRequestHandler(int route) {
        this.route = route;
    }

    @Override
    public final void onRequest(Request request) {
        // Routes 0 and the default go through processIfCreated, while routes 1 to 5, 15 and 16 go
        // through processRequest.
        switch (this.route) {
            case 0:
                ConfigManager.Caller.processIfCreated(request);
                break;
            case 1:
                GetCapabilities.Caller.processRequest(request);
                break;
            case 2:
                GetRuntime.Caller.processRequest(request);
                break;
            case 3:
                GetRenbezaKey.Caller.processRequest(request);
                break;
            case 4:
                GetStore.Caller.processRequest(request);
                break;
            case 5:
                GetStores.Caller.processRequest(request);
                break;
            // Routes 6 through 14 each skip any Caller and run the request's own process method.
            case 6:
                request.process();
                break;
            case 7:
                request.process();
                break;
            case 8:
                request.process();
                break;
            case 9:
                request.process();
                break;
            case 10:
                request.process();
                break;
            case 11:
                request.process();
                break;
            case 12:
                request.process();
                break;
            case 13:
                request.process();
                break;
            case 14:
                request.process();
                break;
            case 15:
                GetBatches.Caller.processRequest(request);
                break;
            case 16:
                GetTransactions.Caller.processRequest(request);
                break;
            // Every other value, including negatives and anything above 16, lands here, so route
            // 17 or -1 both go to TransactionManager.
            default:
                TransactionManager.Caller.processIfCreated(request);
                break;
        }
    }

}
