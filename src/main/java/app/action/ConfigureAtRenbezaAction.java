/*
 * Adapts a generic ActionDelegate into a ConfigureAtRenbeza request handler whose result is a
 * Store. The two flags are copied from the delegate once, at construction, and the getters return
 * those copies. Failures and results are forwarded unchanged to the delegate's callOnFailure and
 * callOnResult.
 */
package app.action;

import app.dispatch2.DelegatingRequestHandler;
import io.renbeza.client.ActionDelegate;
import io.renbeza.client.Failure;
import io.renbeza.client.Manager;
import io.renbeza.client.Request;
import io.renbeza.client.config.ConfigureAtRenbeza;
import io.renbeza.client.domain.Store;

public final class ConfigureAtRenbezaAction extends DelegatingRequestHandler<Store> implements ConfigureAtRenbeza {
    public final boolean processingUpdates;
    public final boolean earlyResult;

    @Override
    public final boolean getEarlyResult() {
        return this.earlyResult;
    }

    @Override
    public final boolean getProcessingUpdates() {
        return this.processingUpdates;
    }

    public ConfigureAtRenbezaAction(ActionDelegate delegate) {
        super(delegate);
        // These are primitive copies, so changes made to the delegate after construction are not
        // seen by this handler.
        this.processingUpdates = delegate.getProcessingUpdates();
        this.earlyResult = delegate.getEarlyResult();
    }

    @Override
    public final void onFailure(Manager manager, Request request, Failure failure) {
        this.delegate.callOnFailure(manager, request, failure);
    }

    @Override
    public final void onResult(Request request, Store obj, Failure failure) {
        // The parameter is already typed Store, so this cast cannot fail; the value goes to the
        // delegate as received.
        Store store = (Store) obj;
        this.delegate.callOnResult(request, store, failure);
    }
}
