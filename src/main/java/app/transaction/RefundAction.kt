/*
 * Wraps an ActionDelegate as a RefundTransaction with three arguments read at construction:
 * amount, scheme and POS reference number. There are no store-card or surcharge fields. Flags are
 * read from the delegate on each call, and results and failures are forwarded to it.
 */
package app.transaction

import app.dispatch2.DelegatingRequestHandler
import io.renbeza.client.ActionDelegate
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.RefundTransaction

internal class RefundAction(delegate: ActionDelegate) : DelegatingRequestHandler<Transaction>(delegate),
    RefundTransaction {

    override fun getProcessingUpdates(): Boolean = delegate.processingUpdates

    override fun getEarlyResult(): Boolean = delegate.earlyResult

    /**
     * Nullable, with no fallback amount, as in PaymentTransactionAction.
     */
    override val amount: Amount? = delegate.arg1(Amount::class.java)

    override val scheme: Scheme? = delegate.arg2(Scheme::class.java)

    override val posReferenceNumber: String? = delegate.arg3(String::class.java)

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        delegate.callOnFailure(manager, request, failure)
    }

    override fun onResult(request: Request, result: Transaction?, failure: Failure?) {
        delegate.callOnResult(request, result, failure)
    }

}
