/*
 * Maps a get-store request onto the delegator's arguments: the acquirer store id from the first
 * and the numeric store id from the second, both nullable. Failures are passed to the delegate
 * unchanged.
 */
package app.action

import app.dispatch2.DelegatingRequestHandler
import io.renbeza.client.ActionDelegate
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.config.GetStore

class GetStoreAction internal constructor(
    delegator: ActionDelegate,
) : DelegatingRequestHandler<io.renbeza.client.domain.Store>(delegator), GetStore {

    override val acquirerStoreId: String? = delegator.arg1(String::class.java)

    override val storeId: Long? = delegator.arg2(Long::class.java)

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        delegate.callOnFailure(manager, request, failure)
    }

}
