package callbacks;

import io.renbeza.client.Failure;
import io.renbeza.client.domain.Transaction;

/**
 * Takes the outcome of a payment: the transaction, or the failure when there is none.
 */
public interface TransactionCallback {
    void complete(Transaction transaction, Failure failure);
}
