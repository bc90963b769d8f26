/*
 * Handles a batch-list request by inheriting its flow from the base batches transaction and
 * exposing it as the client's GetBatches transaction, with failures forwarded unchanged to the
 * action delegate.
 */
package app.transaction;

import app.dispatch2.BaseBatchesTransaction;

import io.renbeza.client.ActionDelegate;
import io.renbeza.client.Failure;
import io.renbeza.client.Manager;
import io.renbeza.client.Request;
import io.renbeza.client.transaction.GetBatches;

public final class BatchesTransaction extends BaseBatchesTransaction<java.util.List<? extends io.renbeza.client.domain.Batch>> implements GetBatches
{

    public BatchesTransaction(ActionDelegate delegate)
    {
        super(delegate);
    }


    @Override
    public final void onFailure(Manager manager, Request request, Failure failure)
    {
        this.delegate.callOnFailure(manager, request, failure);
    }

}
