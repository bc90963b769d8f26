/*
 * Receives a response from the dispatcher, casts the payload to RenbezaCredentials and passes it
 * to RenbezaConfigManager.clobber. The constructor hands every argument straight to
 * RequestCallback unchanged.
 */
package app.action;

import kotlin.jvm.functions.Function6;
import app.dispatch2.RequestCallback;
import app.dispatch2.RequestDispatcher;
import app.dispatch2.RequestImpl;

import io.renbeza.client.Action;
import io.renbeza.client.domain.RenbezaCredentials;

public final class ClobberCallback extends RequestCallback implements Action.Callback {
    public ClobberCallback(Class actionClass, int maxRetries, boolean noRecovery, long timeoutMillis, RequestImpl requestImpl, Function6 actionHandler) {
        super(actionClass, maxRetries, noRecovery, timeoutMillis, requestImpl, actionHandler);
    }

    /**
     * The payload must also be RenbezaCredentials. Any other type throws ClassCastException before
     * clobber is reached.
     */
    @Override
    public final void onResponse(RequestDispatcher requestDispatcher, Object obj) {
        // The dispatcher must be a RenbezaConfigManager, or the cast throws ClassCastException.
        RenbezaCredentials credentials = (RenbezaCredentials) obj;
        ((RenbezaConfigManager) requestDispatcher).clobber(credentials);
    }
}
