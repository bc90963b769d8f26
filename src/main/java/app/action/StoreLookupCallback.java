/*
 * Reports a store lookup outcome back to a pending request, but only while that request is not yet
 * final. A found Store is sent as the response, and otherwise a given failure is sent. With
 * neither, a local failure with code 2400 is sent naming the store id that was looked up.
 */
package app.action;

import app.dispatch2.RequestCallback;
import app.dispatch2.RequestImpl;
import text.Strings;

import io.renbeza.client.CallerCallback;
import io.renbeza.client.Failure;
import io.renbeza.client.Request;
import io.renbeza.client.Tier;
import io.renbeza.client.domain.Store;

public final class StoreLookupCallback implements CallerCallback<Store> {
    public final Request request;
    public final StoreLookupCallback2 handler;
    public final String storeId;

    public StoreLookupCallback(Request request, StoreLookupCallback2 handler, String str) {
        this.request = request;
        this.handler = handler;
        this.storeId = str;
    }

    @Override
    public final void invoke(Store obj, Failure failure) {
        Request request = this.request;
        // StoreLookupCallback2 is used through the RequestCallback type, so respond, failWithError
        // and sendFailure come from RequestCallback.
        RequestCallback handler = this.handler;
        String str = this.storeId;
        Store store = (Store) obj;
        // The request must be a RequestImpl. Once its state is final, the lookup outcome is
        // ignored.
        if (!((RequestImpl) request).state.getFinal()) {
            // If both a store and a failure arrive, the store wins and the failure is dropped.
            if (store != null) {
                handler.respond(request, store, null);
            } else if (failure != null) {
                handler.failWithError(request, failure);
            } else {
                // For store id "s1" the message reads no such store: 's1'; it is sent with
                // Tier.LOCAL.
                handler.sendFailure(request, 2400, Strings.concat("no such store: '", str, "'"), Tier.LOCAL);
            }
        }
    }
}
