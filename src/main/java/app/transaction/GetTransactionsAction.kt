/*
 * Exposes the delegate's first three arguments as a GetTransactions request's batch number, origin
 * tier and entity, and passes failures straight to the delegate.
 */
package app.transaction

import app.dispatch2.BaseBatchesTransaction
import io.renbeza.client.ActionDelegate
import io.renbeza.client.Entity
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.Tier
import io.renbeza.client.transaction.GetTransactions

internal class GetTransactionsAction(delegate: ActionDelegate) : BaseBatchesTransaction<List<io.renbeza.client.domain.Transaction>>(delegate), GetTransactions {

    /**
     * Each property is read once at construction, so later changes on the delegate are not seen.
     */
    override val batchNumber: String? = delegate.arg1(String::class.java)

    override val origin: Tier? = delegate.arg2(Tier::class.java)

    override val entity: Entity? = delegate.arg3(Entity::class.java)

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        delegate.callOnFailure(manager, request, failure)
    }

}
