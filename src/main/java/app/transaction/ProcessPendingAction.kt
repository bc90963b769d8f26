/*
 * Wraps an ActionDelegate as a ProcessPendingTransaction whose single argument is a request id.
 * The two flags are read from the delegate on each call, and results and failures are forwarded to
 * it.
 */
package app.transaction

import app.dispatch2.DelegatingRequestHandler
import io.renbeza.client.ActionDelegate
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.ProcessPendingTransaction

internal class ProcessPendingAction(delegate: ActionDelegate) : DelegatingRequestHandler<Transaction>(delegate),
    ProcessPendingTransaction {

    override fun getProcessingUpdates(): Boolean = delegate.processingUpdates

    override fun getEarlyResult(): Boolean = delegate.earlyResult

    /**
     * Read once at construction as the delegate's first argument, typed String.
     */
    override val requestId: String? = delegate.arg1(String::class.java)

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        delegate.callOnFailure(manager, request, failure)
    }

    override fun onResult(request: Request, result: Transaction?, failure: Failure?) {
        delegate.callOnResult(request, result, failure)
    }

}
