/*
 * Adapts an ActionDelegate into a GetRuntime handler whose result is a list of strings. It builds
 * on BaseBatchesTransaction rather than DelegatingRequestHandler, and forwards failures unchanged
 * to the delegate.
 */
package app.action;

import app.dispatch2.BaseBatchesTransaction;

import io.renbeza.client.ActionDelegate;
import io.renbeza.client.Failure;
import io.renbeza.client.Manager;
import io.renbeza.client.Request;
import io.renbeza.client.config.GetRuntime;

public final class GetRuntimeAction extends BaseBatchesTransaction<java.util.List<? extends String>> implements GetRuntime {
    @Override
    public final void onFailure(Manager manager, Request request, Failure failure) {
        this.delegate.callOnFailure(manager, request, failure);
    }

    public GetRuntimeAction(ActionDelegate actionDelegate) {
        super(actionDelegate);
    }
}
