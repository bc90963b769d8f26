/*
 * Adapts an amount callback of six arguments and a store callback of seven onto one
 * ClientCallbackTask, with the arity chosen by the constructor's mode. Each handler casts its
 * untyped arguments, reads the POS data bundle from the request's options and forwards them with
 * the stored MatchKey to the sink, returning the sink's Integer result.
 */
package app.action;

import android.os.PersistableBundle;

import app.dispatch.ClientCallbackTask;
import app.dispatch2.MatchKey;
import app.dispatch2.RequestCallback;
import app.ipc.BundleSource;
import app.ipc.CardLookupResult;
import kotlin.jvm.internal.Lambda;
import functions.ActionHandler;
import functions.ResultInvokable;

import io.renbeza.client.Request;
import io.renbeza.client.domain.Amount;
import io.renbeza.client.domain.Store;

public final class AmountStoreCallback extends Lambda implements ResultInvokable, ActionHandler {
    /**
     * Receives every forwarded call, and its return value becomes the handler's result.
     */
    public final ClientCallbackTask sink;
    /**
     * Passed unchanged as the fourth argument of each sink call, just before the POS data.
     */
    public final MatchKey processor;

    public AmountStoreCallback(ClientCallbackTask sink, MatchKey matchKey, int mode) {
        // mode 1 is the amount callback (arity 6), anything else the store callback (arity 7)
        super(mode == 1 ? 6 : 7);
        this.sink = sink;
        this.processor = matchKey;
    }

    @Override
    public Integer handleAmount(Object callbackArg, Object requestArg, Object bundleArg, Object amountArg,
            Object extraArg, Boolean isLoyalty) {
        RequestCallback callback = (RequestCallback) callbackArg;
        Request request = (Request) requestArg;
        BundleSource bundleSource = (BundleSource) bundleArg;
        Amount amount = (Amount) amountArg;
        PersistableBundle posData = request.getOptions().getPosData();
        return this.sink.invoke(request, bundleSource, amount, this.processor, posData, extraArg, isLoyalty);
    }

    @Override
    public Integer handleStore(Object callbackArg, Object requestArg, Object bundleArg, Object storeArg,
            Object lookupArg, Object extraArg, Boolean isLoyalty) {
        RequestCallback callback = (RequestCallback) callbackArg;
        Request request = (Request) requestArg;
        BundleSource bundleSource = (BundleSource) bundleArg;
        Store store = (Store) storeArg;
        CardLookupResult lookup = (CardLookupResult) lookupArg;
        // A non-null card lookup replaces the store, so the sink sees the store only when no
        // lookup was supplied; for example, a store with a null lookup forwards the store.
        Object value = lookup != null ? lookup : store;
        PersistableBundle posData = request.getOptions().getPosData();
        return this.sink.invoke(request, bundleSource, value, this.processor, posData, extraArg, isLoyalty);
    }
}
