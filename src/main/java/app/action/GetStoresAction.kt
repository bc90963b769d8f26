/*
 * Maps a list-stores request onto the delegator's arguments: a query string first and a linked
 * flag second. It runs on the batch transaction base, and failures go to the base's own
 * callOnFailure rather than to a delegate.
 */
package app.action

import app.dispatch2.BaseBatchesTransaction
import io.renbeza.client.ActionDelegate
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.config.GetStores

class GetStoresAction internal constructor(
    delegator: ActionDelegate,
) : BaseBatchesTransaction<List<io.renbeza.client.domain.Store>>(delegator), GetStores {

    override val query: String? = delegator.arg1(String::class.java)

    override val linked: Boolean? = delegator.arg2(Boolean::class.java)

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        callOnFailure(manager, request, failure)
    }

}
