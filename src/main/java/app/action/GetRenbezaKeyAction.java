/*
 * Adapts an ActionDelegate into a GetRenbezaKey request handler producing a RenbezaKey. The key
 * type is read from the delegate's RenbezaKeyType argument at construction and stays fixed for the
 * handler's life. RenbezaConfigManager reads it through getType when building the runner. Failures
 * go to the delegate unchanged.
 */
package app.action;

import app.dispatch2.DelegatingRequestHandler;
import app.transaction2.ConstantCache;
import io.renbeza.client.ActionDelegate;
import io.renbeza.client.Failure;
import io.renbeza.client.Manager;
import io.renbeza.client.Request;
import io.renbeza.client.RenbezaKeyType;
import io.renbeza.client.config.GetRenbezaKey;

public final class GetRenbezaKeyAction extends DelegatingRequestHandler<io.renbeza.client.RenbezaKey> implements GetRenbezaKey {
    /**
     * Holds either the delegate's argument or the cached "missing" constant, chosen once in the
     * constructor.
     */
    public final RenbezaKeyType type;

    @Override
    public final RenbezaKeyType getType() {
        return this.type;
    }

    public GetRenbezaKeyAction(ActionDelegate actionDelegate) {
        super(actionDelegate);
        // The lookup is by class, so only an argument of type RenbezaKeyType is picked up here.
        RenbezaKeyType renbezaKeyType = (RenbezaKeyType) actionDelegate.arg1$renbeza_client_release(RenbezaKeyType.class, false);
        // without a key type argument the "missing" constant is used
        this.type = renbezaKeyType == null ? (RenbezaKeyType) ConstantCache.INSTANCE.getConstant(RenbezaKeyType.class, "missing") : renbezaKeyType;
    }

    @Override
    public final void onFailure(Manager manager, Request request, Failure failure) {
        this.delegate.callOnFailure(manager, request, failure);
    }
}
