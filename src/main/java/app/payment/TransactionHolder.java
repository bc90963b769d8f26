/*
 * Mutable result slot that PaymentCallback fills with either the transaction or the failure; both
 * stay null until then.
 */
package app.payment;

import io.renbeza.client.Failure;
import io.renbeza.client.domain.Transaction;

public final class TransactionHolder {
    public TransactionHolder() {
    }

    public Transaction transaction = null;

    public Failure failure = null;
}
