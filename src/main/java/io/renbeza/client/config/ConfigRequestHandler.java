package io.renbeza.client.config;

import io.renbeza.client.Request;
import io.renbeza.client.RequestHandlerOnRequest;
import io.renbeza.client.samples.FailureHandlingSamples;
import io.renbeza.client.samples.ProcessConfigSamples;
import io.renbeza.client.samples.ProcessConfigSamples$loginRenbezaPosServerSideEncryptionSample$renbezaKey$1;
import io.renbeza.client.transaction.GetBatches;
import io.renbeza.client.transaction.GetTransactions;
import io.renbeza.client.transaction.TransactionManager;

/**
 * One class routing many request hooks by route number. A new target must get a new case, because
 * the default branch is already taken.
 */
public final class ConfigRequestHandler implements RequestHandlerOnRequest {

    public final int route;

    public ConfigRequestHandler(int route) {
        this.route = route;
    }

    @Override
    public final void onRequest(Request request) {
        // Routes 0 to 16 are explicit; the mapping must match whatever numbers the creators pass
        // in.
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
            case 6:
                FailureHandlingSamples.processFirstRequest(request);
                break;
            case 7:
                FailureHandlingSamples.processDeferredRequest(request);
                break;
            case 8:
                FailureHandlingSamples.processRetriedRequest(request);
                break;
            case 9:
                FailureHandlingSamples.processPendingRequest(request);
                break;
            case 10:
                FailureHandlingSamples.processQueuedRequest(request);
                break;
            case 11:
                FailureHandlingSamples.processScheduledRequest(request);
                break;
            case 12:
                FailureHandlingSamples.processRequest(request);
                break;
            case 13:
                ProcessConfigSamples.processRequest(request);
                break;
            case 14:
                ProcessConfigSamples$loginRenbezaPosServerSideEncryptionSample$renbezaKey$1.processRequest(request);
                break;
            case 15:
                GetBatches.Caller.processRequest(request);
                break;
            case 16:
                GetTransactions.Caller.processRequest(request);
                break;
            // Catches every route above 16 and every negative route.
            default:
                TransactionManager.Caller.processIfCreated(request);
                break;
        }
    }

}
