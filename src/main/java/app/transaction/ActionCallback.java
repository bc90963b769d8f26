package app.transaction;

import app.dispatch2.RequestCallback;
import app.dispatch2.RequestImpl;

import app.handler.ActionHandler;

import io.renbeza.client.Action;

/**
 * Adds nothing of its own; all arguments go unchanged to RequestCallback, while it also counts as
 * an Action.Callback.
 */
public final class ActionCallback extends RequestCallback implements Action.Callback
{
    public ActionCallback(final Class actionClass, final int actionVersion, final boolean noRetry, final long noRetryTimeoutMillis, final RequestImpl request, final ActionHandler handler)
    {
        super(actionClass, actionVersion, noRetry, noRetryTimeoutMillis, request, handler);
    }
    
}
