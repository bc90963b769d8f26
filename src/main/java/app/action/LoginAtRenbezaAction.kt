/*
 * Adapts a login request for the client library. The processing-updates and early-result flags are
 * copied from the delegator at construction, so later changes there are not seen. Results and
 * failures are forwarded to the delegate unchanged.
 */
package app.action

import app.dispatch2.DelegatingRequestHandler
import io.renbeza.client.ActionDelegate
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.config.LoginAtRenbeza

class LoginAtRenbezaAction internal constructor(delegator: ActionDelegate) :
    DelegatingRequestHandler<Boolean>(delegator), LoginAtRenbeza {

    @JvmField
    val processingUpdates: Boolean = delegator.processingUpdates

    @JvmField
    val earlyResult: Boolean = delegator.earlyResult

    /**
     * A missing first argument means no forced login.
     */
    override val force: Boolean = delegator.arg1(Boolean::class.java) ?: false

    override fun getProcessingUpdates(): Boolean {
        return processingUpdates
    }


    override fun getEarlyResult(): Boolean {
        return earlyResult
    }

    override fun onResult(request: Request, result: Boolean?, exception: Failure?) {
        delegate.callOnResult(request, result, exception)
    }

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        delegate.callOnFailure(manager, request, failure)
    }


}
