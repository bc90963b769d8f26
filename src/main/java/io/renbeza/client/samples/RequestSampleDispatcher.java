/*
 * Answers a request with one of many small behaviours chosen by kind, using three captured values
 * whose meaning changes from kind to kind. Kinds 0 to 2 and 21 to 23 hand the request to other
 * sample classes. All the other kinds use target as the Logger to record the request id, in some
 * cases adjust the request's options, and then call request.process(). Most of these logging kinds
 * print handler with 'no code' in place of null, and print onRequest as it is.
 */
package io.renbeza.client.samples;

import android.os.Handler;
import android.os.PersistableBundle;

import io.renbeza.client.Logger;
import io.renbeza.client.Processed;
import io.renbeza.client.Request;
import io.renbeza.client.RequestHandlerOnRequest;

import java.util.Locale;
import io.renbeza.client.OutputUtil;
import io.renbeza.client.RequestOptions;
import io.renbeza.client.Tier;
import io.renbeza.client.transaction.TransactionRequestOptions;
import io.renbeza.client.transaction.CancellationTransaction;
import io.renbeza.client.transaction.LoyaltyTransaction;
import io.renbeza.client.transaction.RefundTransaction;

/* Forwards a request to the sample selected by kind, together with the captured values. */
public final class RequestSampleDispatcher implements RequestHandlerOnRequest {
    public final int kind;
    /**
     * Depending on kind this holds a Handler, a coroutine scope, a Processed, a Long, or a value
     * that is only logged.
     */
    public final Object handler;
    public final Object target;
    public final Object onRequest;

    /**
     * Generic form: the first argument goes to target, the second to handler and the third to
     * onRequest, and the caller supplies the kind.
     */
    public RequestSampleDispatcher(Object obj, Object obj2, Object obj3, int i) {
        this.kind = i;
        this.target = obj;
        this.handler = obj2;
        this.onRequest = obj3;
    }

    /**
     * Fixes kind 1; the ObjectRef goes to onRequest and the Handler to handler, matching the casts
     * made in that branch.
     */
    public RequestSampleDispatcher(kotlin.jvm.functions.Function5 pickupHandler, kotlin.jvm.internal.Ref.ObjectRef deliveryCallback, Handler handler) {
        this.kind = 1;
        this.target = pickupHandler;
        this.onRequest = deliveryCallback;
        this.handler = handler;
    }

    @Override // io.renbeza.client.RequestHandlerOnRequest
    public final void onRequest(Request request) {
        switch (this.kind) {
            case 0:
                // Kinds 0 and 1 both pass a Function5 first but differ in the second argument, a
                // Handler versus an ObjectRef, and that choice selects which ClientSamples.a
                // overload runs.
                ClientSamples.a((kotlin.jvm.functions.Function5) this.target, (Handler) this.handler, (Handler) this.onRequest, request);
                return;
            case 1:
                ClientSamples.a((kotlin.jvm.functions.Function5) this.target, (kotlin.jvm.internal.Ref.ObjectRef) this.onRequest, (Handler) this.handler, request);
                return;
            case 2:
                // Kind 2 leaves the request to ClientSuspendSamples.onRequestProcessed, which
                // receives the scope and dispatcher held in handler and onRequest.
                ClientSuspendSamples.INSTANCE.onRequestProcessed((Logger) this.target, (kotlinx.coroutines.CoroutineScope) this.handler, (kotlinx.coroutines.CoroutineDispatcher) this.onRequest, request);
                return;
            case 3:
                ((Logger) this.target).invoke("Got request id for get store: (%s, %s) -> %s", request.getId(), this.handler != null ? this.handler : "no code", this.onRequest);
                // Kinds 3 to 11, 15 and 17 to 20 differ only in the label they log before
                // process().
                request.process();
                return;
            case 4:
                ((Logger) this.target).invoke("Got request id for get store by acquirer store id: (%s, %s) -> %s", request.getId(), this.handler != null ? this.handler : "no code", this.onRequest);
                request.process();
                return;
            case 5:
                ((Logger) this.target).invoke("Got request id for get stores: (%s, %s) -> %s", request.getId(), this.handler != null ? this.handler : "no code", this.onRequest);
                request.process();
                return;
            case 6:
                ((Logger) this.target).invoke("Got request id for get capabilities: (%s, %s) -> %s", request.getId(), this.handler != null ? this.handler : "no code", this.onRequest);
                request.process();
                return;
            case 7:
                ((Logger) this.target).invoke("Got request id for get linked stores: (%s, %s) -> %s", request.getId(), this.handler != null ? this.handler : "no code", this.onRequest);
                request.process();
                return;
            case 8:
                ((Logger) this.target).invoke("Got request id for get Renbeza key: (%s, %s) -> %s", request.getId(), this.handler != null ? this.handler : "no code", this.onRequest);
                request.process();
                return;
            case 9:
                ((Logger) this.target).invoke("Got request id for get runtime: (%s, %s) -> %s", request.getId(), this.handler != null ? this.handler : "no code", this.onRequest);
                request.process();
                return;
            case 10:
                ((Logger) this.target).invoke("Got request id for get store by store id: (%s, %s) -> %s", request.getId(), this.handler != null ? this.handler : "no code", this.onRequest);
                request.process();
                return;
            case 11:
                ((Logger) this.target).invoke("Got request id for get batches: (%s, %s) -> %s", request.getId(), this.handler != null ? this.handler : "no code", this.onRequest);
                request.process();
                return;
            case 12:
                {
                    // The locale replaces any set before; the previous one is only logged in its place.
                    TransactionRequestOptions options = request.options();
                    // This must be read before setCardHolderLocale runs below; otherwise the
                    // fallback logged for a null onRequest would already be the new value.
                    Locale previousLocale = options.getCardHolderLocale();
                    ((Logger) this.target).invoke("Got request id for get receipt: %s -> %s", request.getId(), this.handler);
                    options.setCardHolderLocale((Locale) this.onRequest);
                    ((Logger) this.target).invoke("Requesting receipt locale: %s", this.onRequest != null ? this.onRequest : previousLocale);
                    request.process();
                }
                return;
            case 13:
                {
                    ((Logger) this.target).invoke("Got request id for get transaction with receipt: %s -> %s", request.getId(), this.handler);
                    TransactionRequestOptions options = request.options();
                    // Kind 13 requests the receipt at Tier.LOCAL and uses onRequest as the
                    // cardholder locale, without logging either setting.
                    options.setReceipt(Tier.LOCAL);
                    options.setCardHolderLocale((Locale) this.onRequest);
                    request.process();
                }
                return;
            case 14:
                ((Logger) this.target).invoke("Got request id for get transactions: (%s, %s) -> %s", request.getId(), this.handler, this.onRequest);
                request.process();
                return;
            case 15:
                ((Logger) this.target).invoke("Got request id for login: (%s, %s) -> %s", request.getId(), this.handler != null ? this.handler : "no code", this.onRequest);
                request.process();
                return;
            case 16:
                ((Logger) this.target).invoke("Got request id for launch: (%s, %d) -> %s", request.getId(), request.getRequestCode(), this.handler);
                request.getOptions().setAppLocale((Locale) this.onRequest);
                request.process();
                return;
            case 17:
                ((Logger) this.target).invoke("Got request id for login: (%s, %s) -> %s", request.getId(), this.handler != null ? this.handler : "no code", this.onRequest);
                request.process();
                return;
            case 18:
                ((Logger) this.target).invoke("Got request id for unlock: (%s, %s) -> %s", request.getId(), this.handler != null ? this.handler : "no code", this.onRequest);
                request.process();
                return;
            case 19:
                ((Logger) this.target).invoke("Got request id for login: (%s, %s) -> %s", request.getId(), this.handler != null ? this.handler : "no code", this.onRequest);
                request.process();
                return;
            case 20:
                ((Logger) this.target).invoke("Got request id for login: (%s, %s) -> %s", request.getId(), this.handler != null ? this.handler : "no code", this.onRequest);
                request.process();
                return;
            case 21:
                // Kinds 21 to 23 each cast handler and onRequest to a different pair of types, and
                // that selects the ProcessTransactionSamples.a overload: a Processed with a
                // cancellation, a Long with a loyalty transaction, or a Long with a refund.
                ProcessTransactionSamples.a((Logger) this.target, (Processed) this.handler, (CancellationTransaction) this.onRequest, request);
                return;
            case 22:
                ProcessTransactionSamples.a((Logger) this.target, (Long) this.handler, (LoyaltyTransaction) this.onRequest, request);
                return;
            case 23:
                ProcessTransactionSamples.a((Logger) this.target, (Long) this.handler, (RefundTransaction) this.onRequest, request);
                return;
            case 24:
                {
                    ((Logger) this.target).invoke("Got request id for loyalty payment with pos data: %s -> %s", request.getId(), this.handler);
                    RequestOptions options = request.getOptions();
                    // A given bundle is modified in place: "pos-defined-key" is written into it.
                    PersistableBundle bundle = this.onRequest != null ? (PersistableBundle) this.onRequest : new PersistableBundle();
                    bundle.putInt("pos-defined-key", 42);
                    options.setPosData(bundle);
                    // The two chained posData calls add further keys after setPosData, and the log
                    // that follows prints both the bundle and the whole options object as JSON
                    // through OutputUtil.toJson.
                    options.posData("pos-other-key", false).posData("pos-another-key", "test");
                    ((Logger) this.target).invoke("Initial pos data: %s -> %s", bundle, OutputUtil.toJson(options, null, null, null));
                    request.process();
                }
                return;
            default:
                {
                    Logger log = (Logger) this.target;
                    log.invoke("Got request id for payment: %s -> %s", request.getId(), this.handler);
                    RequestOptions options = request.getOptions();
                    Locale contLocale = options.getAppLocale();
                    Locale posAppLocale = Locale.getDefault();
                    // Compares the app locale already in the options with the device default in
                    // three steps: exact match, then same language, then anything else. For
                    // example, en_GB against a default of en_US logs the same-language message. A
                    // null contLocale fails the first two tests and is shown as '?'.
                    if (posAppLocale.equals(contLocale)) {
                        log.invoke("Renbeza app uses same locale as POS app: %s", contLocale);
                    } else if (contLocale != null && contLocale.getLanguage().equals(posAppLocale.getLanguage())) {
                        log.invoke("Renbeza app uses same language as POS app: %s", contLocale);
                    } else {
                        log.invoke("Renbeza app uses different locale than POS app: %s != %s", contLocale != null ? contLocale : "?", posAppLocale);
                    }
                    // A given app locale wins; otherwise a random supported one is used.
                    Locale locale = this.onRequest != null ? (Locale) this.onRequest : kotlin.collections.CollectionsKt.random(request.getCapabilities().getSupportedLocales(), kotlin.random.Random.Default);
                    // When onRequest is null and getSupportedLocales() is empty, Kotlin's random
                    // throws NoSuchElementException before this point. Otherwise the chosen locale
                    // overwrites the one compared above, so that comparison reflects the options
                    // as they were received.
                    options.setAppLocale(locale);
                    log.invoke("Request Renbeza app to use app locale: %s", locale);
                    request.process();
                }
                return;
        }
    }
}
