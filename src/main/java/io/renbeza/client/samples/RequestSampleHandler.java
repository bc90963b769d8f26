/*
 * Handles a request on behalf of a sample. Kind 0 goes to DataSamples.a; kinds 5 to 8 and any
 * other kind go to overloads of ProcessTransactionSamples.a; kinds 1 to 4 log the request id and
 * process the request themselves. The three captured values sit in onInput, onFailure and
 * onOutput, and each kind casts them to its own types, so a handler must be built with the kind
 * its values were meant for.
 */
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
import io.renbeza.client.transaction.LoyaltyTransaction;
import io.renbeza.client.transaction.ProcessPendingTransaction;

public final class RequestSampleHandler implements RequestHandlerOnRequest {
    public final int kind;
    public final Logger logger;
    public final Object onFailure;
    public final Object onInput;
    public final Object onOutput;

    /**
     * obj is stored in onInput, obj2 in onFailure and obj3 in onOutput.
     */
    public RequestSampleHandler(Logger logger, Object obj, Object obj2, Object obj3, int i) {
        this.kind = i;
        this.logger = logger;
        this.onInput = obj;
        this.onFailure = obj2;
        this.onOutput = obj3;
    }

    /**
     * Typed form: the Long goes to onFailure, the Action to onInput and the Serializable to
     * onOutput, while the caller still chooses the kind.
     */
    public RequestSampleHandler(Logger logger, Long l, Action action, Serializable serializable, int i) {
        this.kind = i;
        this.logger = logger;
        this.onFailure = l;
        this.onInput = action;
        this.onOutput = serializable;
    }

    @Override // io.renbeza.client.RequestHandlerOnRequest
    public final void onRequest(Request request) {
        switch (this.kind) {
            case 0:
                // Kind 0 passes the SecureRandom held in onOutput to DataSamples.a, together with
                // the loyalty transaction and a Long.
                DataSamples.a(this.logger, (LoyaltyTransaction) this.onInput, (Long) this.onFailure, (SecureRandom) this.onOutput, request);
                return;
            case 1:
                // Kind 1 prints onInput as the query before the request id, whereas the other
                // logging kinds start with the id.
                this.logger.invoke("Got request id for get stores with '%s' query: (%s, %s) -> %s", this.onInput, request.getId(), this.onFailure != null ? this.onFailure : "no code", this.onOutput);
                request.process();
                return;
            case 2:
                this.logger.invoke("Got request id for configuration: (%s, %s) -> %s", request.getId(), this.onFailure != null ? this.onFailure : "no code", this.onInput);
                // Kinds 2, 3 and 4 set the app locale from onOutput before process(); kinds 2 and
                // 3 are identical.
                request.getOptions().setAppLocale((Locale) this.onOutput);
                request.process();
                return;
            case 3:
                this.logger.invoke("Got request id for configuration: (%s, %s) -> %s", request.getId(), this.onFailure != null ? this.onFailure : "no code", this.onInput);
                request.getOptions().setAppLocale((Locale) this.onOutput);
                request.process();
                return;
            case 4:
                this.logger.invoke("Got request id for login: (%s, %s) -> %s", request.getId(), this.onFailure != null ? this.onFailure : "no code", this.onInput);
                request.getOptions().setAppLocale((Locale) this.onOutput);
                request.process();
                return;
            case 5: {
                CancellationTransaction cancellation = (CancellationTransaction) this.onInput;
                // The cancellation kind passes onOutput as a Locale, while kind 6 passes it as a
                // Long; the cast type picks the overload.
                ProcessTransactionSamples.a(this.logger, (Long) this.onFailure, cancellation, (Locale) this.onOutput, request);
                return;
            }
            case 6: {
                PaymentTransaction payment = (PaymentTransaction) this.onInput;
                ProcessTransactionSamples.a(this.logger, payment, (Long) this.onFailure, (Long) this.onOutput, request);
                return;
            }
            case 7:
                ProcessTransactionSamples.a(this.logger, (Long) this.onFailure, (ProcessPendingTransaction) this.onInput, (Tier) this.onOutput, request);
                return;
            case 8: {
                // Kind 8 reads the payment from onFailure rather than onInput, because here
                // onInput holds the BatchType.
                PaymentTransaction payment = (PaymentTransaction) this.onFailure;
                ProcessTransactionSamples.a(this.logger, (BatchType) this.onInput, payment, (ClientCompatibility) this.onOutput, request);
                return;
            }
            default:
                // The default branch passes the same arguments as kind 6, in the same order.
                ProcessTransactionSamples.a(this.logger, (PaymentTransaction) this.onInput, (Long) this.onFailure, (Long) this.onOutput, request);
                return;
        }
    }
}
