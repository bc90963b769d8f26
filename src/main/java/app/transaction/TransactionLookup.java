/*
 * Serves a single-transaction lookup in the same way as the receipt handler: the request id is
 * read once from the delegate's first argument, getRequestId returns it, and failures go unchanged
 * to the delegate.
 */
package app.transaction;

import app.dispatch2.DelegatingRequestHandler;

import io.renbeza.client.ActionDelegate;
import io.renbeza.client.Failure;
import io.renbeza.client.Manager;
import io.renbeza.client.Request;
import io.renbeza.client.transaction.GetTransaction;

public final class TransactionLookup extends DelegatingRequestHandler<io.renbeza.client.domain.Transaction> implements GetTransaction
{
    private final String requestId;


    public TransactionLookup(final ActionDelegate delegate)
    {
        super(delegate);
        final String argument = delegate.arg1$renbeza_client_release(String.class, false);
        // A null argument becomes the fixed text "missing transaction request id", so getRequestId
        // never returns null.
        this.requestId = argument == null ? "missing transaction request id" : argument;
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
