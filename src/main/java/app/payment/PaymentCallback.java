/*
 * Adapts a payment request to the Renbeza transaction interface: it reports the given amount and
 * asks for an early result. On success or failure it stores the outcome in the shared
 * TransactionHolder, then forwards it to the TransactionCallback with the other argument null.
 */
package app.payment;

import callbacks.TransactionCallback;

import io.renbeza.client.Failure;
import io.renbeza.client.Manager;
import io.renbeza.client.Request;
import io.renbeza.client.domain.Amount;
import io.renbeza.client.domain.Transaction;
import io.renbeza.client.transaction.PaymentTransaction;

public final class PaymentCallback implements PaymentTransaction {


    /**
     * @param holder holder for transaction
     * @param amount of transaction
     * @param callback callback
     */
    public PaymentCallback(TransactionHolder holder, Amount amount, TransactionCallback callback) {
        this.holder = holder;
        this.amount = amount;
        this.callback = callback;
    }


    @Override
    public Amount getAmount() {
        return amount;
    }

    @Override
    public boolean getEarlyResult() {
        return true;
    }

    @Override
    public void onSuccess(Request request, Transaction transaction) {
        // Stored before the callback runs, so the holder is filled even if the callback throws.
        holder.transaction = transaction;

        // Callback exceptions are printed and swallowed, so they don't reach the caller of
        // onSuccess.
        try {
            callback.complete(transaction, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(Manager manager, Request request, Failure failure) {
        holder.failure = failure;

        try {
            callback.complete(null, failure);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final TransactionHolder holder;

    public final Amount amount;

    public final TransactionCallback callback;

    @Override
    public void onResult(Request request, Transaction result, Failure failure) {
    }
}
