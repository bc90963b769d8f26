package app.dispatch2;

import io.renbeza.client.ActionDelegate;
import io.renbeza.client.Failure;
import io.renbeza.client.Manager;
import io.renbeza.client.Request;

/**
 * Base of the actions whose result is a list that comes in chunks (runtime, stores, batches,
 * transactions). Like every delegating action it forwards its callbacks to the wrapped
 * ActionDelegate; subclasses pass failures on with callOnFailure.
 */
public abstract class BaseBatchesTransaction<R> extends DelegatingRequestHandler<R> {

    public BaseBatchesTransaction(ActionDelegate delegate) {
        super(delegate);
    }

    public final void callOnFailure(Manager manager, Request request, Failure failure) {
        this.delegate.callOnFailure(manager, request, failure);
    }
}
