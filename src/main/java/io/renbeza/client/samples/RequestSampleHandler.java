package io.renbeza.client.samples;

import io.renbeza.client.Action;
import io.renbeza.client.ClientCompatibility;
import io.renbeza.client.Logger;
import io.renbeza.client.Request;
import io.renbeza.client.RequestHandlerOnRequest;
import io.renbeza.client.Tier;
import io.renbeza.client.domain.BatchType;
import io.renbeza.client.transaction.CancellationTransaction;
import io.renbeza.client.transaction.PaymentTransaction;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Locale;

public final class RequestSampleHandler implements RequestHandlerOnRequest {
    public final int kind;
    public final Logger logger;
    public final Object onFailure;
    public final Object onInput;
    public final Object onOutput;

    /**
     * Here the second argument goes to onInput and the third to onFailure. The other constructor
     * puts its Long in onFailure and its Action in onInput. Which constructor a call binds to
     * depends on the static types of its arguments.
     */
    public RequestSampleHandler(Logger logger, Object obj, Object obj2, Object obj3, int i) {
        this.kind = i;
        this.logger = logger;
        this.onInput = obj;
        this.onFailure = obj2;
        this.onOutput = obj3;
    }

    public RequestSampleHandler(Logger logger, Long l, Action action, Serializable serializable, int i) {
        this.kind = i;
        this.logger = logger;
        this.onFailure = l;
        this.onInput = action;
        this.onOutput = serializable;
    }

    @Override // io.renbeza.client.RequestHandlerOnRequest
    public final void onRequest(Request request) {
        // onFailure usually holds a Long and onInput the sample object. Case 8 swaps these, and
        // case 1 puts a String in onInput.
        switch (this.kind) {
            case 0:
                DataSamples.a(this.logger, (DataSamples$loyaltyTransactionStatsSample$loyaltyPayment$1) this.onInput, (Long) this.onFailure, (SecureRandom) this.onOutput, request);
                return;
            case 1:
                GetConfigSamples.a(this.logger, (String) this.onInput, (Long) this.onFailure, (GetConfigSamples$getStoresByQuerySample$filteredStores$1) this.onOutput, request);
                return;
            case 2:
                ProcessConfigSamples.a(this.logger, (Long) this.onFailure, (_configureAtRenbezaWithEarlyResultSample$configuration$1) this.onInput, (Locale) this.onOutput, request);
                return;
            case 3:
                ProcessConfigSamples.a(this.logger, (Long) this.onFailure, (_configureAtRenbezaSample$configuration$1) this.onInput, (Locale) this.onOutput, request);
                return;
            case 4:
                ProcessConfigSamples.a(this.logger, (Long) this.onFailure, (_loginAtRenbezaSample$login$1) this.onInput, (Locale) this.onOutput, request);
                return;
            case 5: {
                // The cast targets the concrete sample class, so any other CancellationTransaction
                // still throws ClassCastException. The call itself is resolved against the
                // CancellationTransaction type.
                CancellationTransaction cancellation = (ProcessTransactionSamples$cancellationTransactionSample$cancellation$1) this.onInput;
                ProcessTransactionSamples.a(this.logger, (Long) this.onFailure, cancellation, (Locale) this.onOutput, request);
                return;
            }
            case 6: {
                PaymentTransaction payment = (ProcessTransactionSamples$paymentTransactionWithSwitchBackTimeoutAndEarlyResultSample$payment$1) this.onInput;
                // The two Longs reach the call as separate arguments, onFailure first and onOutput
                // second. Swapping them at construction still compiles and casts, but silently
                // exchanges their meaning.
                ProcessTransactionSamples.a(this.logger, payment, (Long) this.onFailure, (Long) this.onOutput, request);
                return;
            }
            case 7:
                ProcessTransactionSamples.a(this.logger, (Long) this.onFailure, (_processPendingTransactionSample$pendingTransaction$1) this.onInput, (Tier) this.onOutput, request);
                return;
            case 8: {
                // Case 8 keeps the payment in onFailure, a BatchType in onInput and a
                // ClientCompatibility in onOutput.
                PaymentTransaction payment = (ProcessTransactionSamples$paymentTransactionWithBatchTypeSample$payment$1) this.onFailure;
                ProcessTransactionSamples.a(this.logger, (BatchType) this.onInput, payment, (ClientCompatibility) this.onOutput, request);
                return;
            }
            // Kind 9 and any value outside 0 to 8 end here.
            default:
                ProcessTransactionSamples.a(this.logger, (_paymentTransactionWithSwitchBackTimeoutSample$payment$1) this.onInput, (Long) this.onFailure, (Long) this.onOutput, request);
                return;
        }
    }
}
