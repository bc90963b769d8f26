/*
 * Exposes a configure request's arguments to the client library. The query comes from the
 * delegator's first argument, and the processing-updates flag is copied once at construction.
 * Failures go to the delegate unchanged.
 */
package app.action

import app.dispatch2.DelegatingRequestHandler
import io.renbeza.client.ActionDelegate
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.config.ConfigureRenbeza

class ConfigureRenbezaAction internal constructor(delegator: ActionDelegate) :
    DelegatingRequestHandler<io.renbeza.client.domain.Store>(delegator), ConfigureRenbeza {

    @JvmField
    val processingUpdates: Boolean = delegator.processingUpdates

    override val query: String? = delegator.arg1(String::class.java)

    override fun getProcessingUpdates(): Boolean {
        return processingUpdates
    }

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        delegate.callOnFailure(manager, request, failure)
    }

}
