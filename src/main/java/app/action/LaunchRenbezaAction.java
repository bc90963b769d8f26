/*
 * Adapts an ActionDelegate into a LaunchRenbeza handler with a Boolean result. Its only override
 * forwards failures unchanged to callOnFailure; results follow the inherited
 * DelegatingRequestHandler behaviour.
 */
package app.action;

import app.dispatch2.DelegatingRequestHandler;
import io.renbeza.client.ActionDelegate;
import io.renbeza.client.Failure;
import io.renbeza.client.Manager;
import io.renbeza.client.Request;
import io.renbeza.client.config.LaunchRenbeza;

public final class LaunchRenbezaAction extends DelegatingRequestHandler<Boolean> implements LaunchRenbeza {
    @Override
    public final void onFailure(Manager manager, Request request, Failure failure) {
        this.delegate.callOnFailure(manager, request, failure);
    }

    public LaunchRenbezaAction(ActionDelegate actionDelegate) {
        super(actionDelegate);
    }
}
