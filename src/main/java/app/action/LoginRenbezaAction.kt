/*
 * Adapts a credential-login request. The processing-updates flag is copied at construction and
 * force comes from the first argument, defaulting to false. Credential prompts go through
 * handleCallback and failures to the delegate.
 */
package app.action

import app.dispatch2.DelegatingRequestHandler
import io.renbeza.client.Action
import io.renbeza.client.ActionDelegate
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RenbezaKey
import io.renbeza.client.config.LoginRenbeza

class LoginRenbezaAction internal constructor(delegator: ActionDelegate) :
    DelegatingRequestHandler<Boolean>(delegator), LoginRenbeza {

    @JvmField
    val processingUpdates: Boolean = delegator.processingUpdates

    override val force: Boolean = delegator.arg1(Boolean::class.java) ?: false

    override fun getProcessingUpdates(): Boolean {
        return processingUpdates
    }

    override fun onCredentials(request: Request, state: LoginRenbeza.State, key: RenbezaKey, callback: Action.Callback<io.renbeza.client.domain.RenbezaCredentials>) {
        // State and key travel to handleCallback as one Pair, next to the callback that receives
        // the credentials.
        handleCallback(request, Pair(state, key), callback)
    }

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        delegate.callOnFailure(manager, request, failure)
    }

}
