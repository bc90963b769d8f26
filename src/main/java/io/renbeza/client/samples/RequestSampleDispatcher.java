package io.renbeza.client.samples;

import android.os.Handler;
import android.os.PersistableBundle;

import io.renbeza.client.Logger;
import io.renbeza.client.Processed;
import io.renbeza.client.Request;
import io.renbeza.client.RequestHandlerOnRequest;

import java.util.Locale;

/* Forwards a request to the sample selected by kind, together with the captured values. */
public final class RequestSampleDispatcher implements RequestHandlerOnRequest {
    /**
     * The field names do not describe their contents. What each of the three slots holds depends
     * on kind, and onRequest casts them to match.
     */
    public final int kind;
    public final Object handler;
    public final Object target;
    public final Object onRequest;

    /**
     * General constructor: obj goes to target, obj2 to handler and obj3 to onRequest. Nothing
     * checks these against kind, so a mismatch only shows up as a ClassCastException when a
     * request arrives.
     */
    public RequestSampleDispatcher(Object obj, Object obj2, Object obj3, int i) {
        this.kind = i;
        this.target = obj;
        this.handler = obj2;
        this.onRequest = obj3;
    }

    /**
     * Always sets kind 1. The callback goes into onRequest and the Handler into handler, which is
     * the layout case 1 reads back.
     */
    public RequestSampleDispatcher(kotlin.jvm.functions.Function5 pickupHandler, kotlin.jvm.internal.Ref.ObjectRef deliveryCallback, Handler handler) {
        this.kind = 1;
        this.target = pickupHandler;
        this.onRequest = deliveryCallback;
        this.handler = handler;
    }

    @Override // io.renbeza.client.RequestHandlerOnRequest
    public final void onRequest(Request request) {
        // Each cast also decides which overload of the static a method runs. Changing a cast type
        // can send the call to a different sample even if the code still compiles.
        switch (this.kind) {
            case 0:
                // Kind 0 expects a Handler in both handler and onRequest.
                ClientSamples.a((kotlin.jvm.functions.Function5) this.target, (Handler) this.handler, (Handler) this.onRequest, request);
                return;
            case 1:
                // This call passes target, onRequest, handler in that order, unlike the slot order
                // the other cases use.
                ClientSamples.a((kotlin.jvm.functions.Function5) this.target, (kotlin.jvm.internal.Ref.ObjectRef) this.onRequest, (Handler) this.handler, request);
                return;
            case 2:
                ClientSuspendSamples.a((Logger) this.target, (kotlinx.coroutines.CoroutineScope) this.handler, (kotlinx.coroutines.CoroutineDispatcher) this.onRequest, request);
                return;
            case 3:
                GetConfigSamples.a((Logger) this.target, (Long) this.handler, (GetConfigSamples$getStoreSample$store$1) this.onRequest, request);
                return;
            case 4:
                GetConfigSamples.a((Logger) this.target, (Long) this.handler, (GetConfigSamples$getStoreByAcquirerStoreIdSample$store$1) this.onRequest, request);
                return;
            case 5:
                GetConfigSamples.a((Logger) this.target, (Long) this.handler, (GetConfigSamples$getStoresSample$stores$1) this.onRequest, request);
                return;
            case 6:
                GetConfigSamples.a((Logger) this.target, (Long) this.handler, (GetConfigSamples$getCapabilitiesSample$capabilities$1) this.onRequest, request);
                return;
            case 7:
                GetConfigSamples.a((Logger) this.target, (Long) this.handler, (GetConfigSamples$getStoresLinkedSample$linkedStores$1) this.onRequest, request);
                return;
            case 8:
                GetConfigSamples.a((Logger) this.target, (Long) this.handler, (GetConfigSamples$getRenbezaKeySample$key$1) this.onRequest, request);
                return;
            case 9:
                GetConfigSamples.a((Logger) this.target, (Long) this.handler, (GetConfigSamples$getRuntimeSample$runtime$1) this.onRequest, request);
                return;
            case 10:
                GetConfigSamples.a((Logger) this.target, (Long) this.handler, (GetConfigSamples$getStoreByIdSample$store$1) this.onRequest, request);
                return;
            case 11:
                GetTransactionSamples.a((Logger) this.target, (Long) this.handler, (GetTransactionSamples$getBatchesSample$batches$1) this.onRequest, request);
                return;
            case 12:
                // In this case, case 13, case 16 and the default, handler holds the sample object
                // and onRequest the Locale. That is the reverse of the cases that put a Long in
                // handler.
                GetTransactionSamples.a((Logger) this.target, (GetTransactionSamples$getReceiptSample$receipt$1) this.handler, (Locale) this.onRequest, request);
                return;
            case 13:
                GetTransactionSamples.a((Logger) this.target, (GetTransactionSamples$getTransactionWithReceiptSample$transaction$1) this.handler, (Locale) this.onRequest, request);
                return;
            case 14:
                GetTransactionSamples.a((Logger) this.target, (Long) this.handler, (GetTransactionSamples$getTransactionsSample$transactions$1) this.onRequest, request);
                return;
            case 15:
                ProcessConfigSamples.a((Logger) this.target, (Long) this.handler, (_wrongLoginRenbezaSample$login$1) this.onRequest, request);
                return;
            case 16:
                ProcessConfigSamples.a((Logger) this.target, (ProcessConfigSamples$launchRenbezaSample$launch$1) this.handler, (Locale) this.onRequest, request);
                return;
            case 17:
                ProcessConfigSamples.a((Logger) this.target, (Long) this.handler, (ProcessConfigSamples$loginRenbezaPosAppEncryptionSample$login$1) this.onRequest, request);
                return;
            case 18:
                ProcessConfigSamples.a((Logger) this.target, (Long) this.handler, (ProcessConfigSamples$unlockRenbezaSample$loginAndUnlock$1) this.onRequest, request);
                return;
            case 19:
                ProcessConfigSamples.a((Logger) this.target, (Long) this.handler, (_loginRenbezaSample$login$1) this.onRequest, request);
                return;
            case 20:
                ProcessConfigSamples.a((Logger) this.target, (Long) this.handler, (ProcessConfigSamples$loginRenbezaSdkEncryptionSample$login$1) this.onRequest, request);
                return;
            case 21:
                // Case 21 keeps a Processed in handler instead of a Long.
                ProcessTransactionSamples.a((Logger) this.target, (Processed) this.handler, (ProcessTransactionSamples$cancellationTransactionProcessedSample$cancellation$1) this.onRequest, request);
                return;
            case 22:
                ProcessTransactionSamples.a((Logger) this.target, (Long) this.handler, (ProcessTransactionSamples$loyaltyTransactionSample$loyaltyPayment$1) this.onRequest, request);
                return;
            case 23:
                ProcessTransactionSamples.a((Logger) this.target, (Long) this.handler, (ProcessTransactionSamples$refundTransactionSample$refund$1) this.onRequest, request);
                return;
            case 24:
                // Case 24 keeps a PersistableBundle in onRequest.
                RequestHandlingSamples.a((Logger) this.target, (RequestHandlingSamples$posDataSample$loyalty$1) this.handler, (PersistableBundle) this.onRequest, request);
                return;
            // Any kind outside 0 to 24, including negative values, lands here. It then throws a
            // ClassCastException unless the slots hold these types or null.
            default:
                RequestHandlingSamples.a((Logger) this.target, (RequestHandlingSamples$appLocaleSample$payment$1) this.handler, (Locale) this.onRequest, request);
                return;
        }
    }
}
