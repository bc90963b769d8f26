/*
 * Adapts the shared request callback to the client's Action.Callback interface without adding
 * behaviour, passing every constructor argument straight to the superclass.
 */
package app.transaction;

import app.dispatch2.RequestCallback;
import app.dispatch2.RequestImpl;

import kotlin.jvm.functions.Function6;

import io.renbeza.client.Action;

public final class ActionCallback extends RequestCallback implements Action.Callback
{
    public ActionCallback(final Class actionClass, final int actionVersion, final boolean noRetry, final long noRetryTimeoutMillis, final RequestImpl request, final Function6 handler)
    {
        super(actionClass, actionVersion, noRetry, noRetryTimeoutMillis, request, handler);
    }
    
}
