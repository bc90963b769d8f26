/*
 * Serves a cancellation request: the constructor reads the request id from the delegate's first
 * argument for getRequestId, and failures are forwarded unchanged to the delegate.
 */
package app.transaction;

import app.dispatch2.DelegatingRequestHandler;

import io.renbeza.client.ActionDelegate;
import io.renbeza.client.Failure;
import io.renbeza.client.Manager;
import io.renbeza.client.Request;
import io.renbeza.client.transaction.CancellationTransaction;

public final class CancelTransaction extends DelegatingRequestHandler<io.renbeza.client.domain.Transaction> implements CancellationTransaction
{
    private final String requestId;


    public CancelTransaction(final ActionDelegate delegate)
    {
        super(delegate);
        // Passes true, unlike the receipt and lookup handlers, which pass false and substitute a
        // placeholder for null.
        this.requestId = delegate.arg1$renbeza_client_release(String.class, true);
    }


    @Override
    public final String getRequestId()
    {
        return this.requestId;
    }


    @Override
    public final void onFailure(final Manager manager, final Request request, final Failure cause)
    {
        this.delegate.callOnFailure(manager, request, cause);
    }

}
