/*
 * Wraps an ActionDelegate as a LoyaltyTransaction. Five arguments are read from the delegate once,
 * at construction, while the processing-updates and early-result flags are read from it on every
 * call. Results and failures are forwarded to the delegate unchanged.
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
import io.renbeza.client.transaction.LoyaltyTransaction
import io.renbeza.client.transaction.StoreCard

internal class LoyaltyTransactionAction(delegate: ActionDelegate) : DelegatingRequestHandler<Transaction>(delegate),
    LoyaltyTransaction {

    override fun getProcessingUpdates(): Boolean = delegate.processingUpdates

    override fun getEarlyResult(): Boolean = delegate.earlyResult

    /**
     * Unlike the other arguments, amount is never null: arg1 is called with false, and a null
     * value falls back to DefaultAmount.defaultAmount.
     */
    override val amount: Amount = delegate.arg1(Amount::class.java, false) ?: DefaultAmount.defaultAmount

    override val scheme: Scheme? = delegate.arg2(Scheme::class.java)

    override val posReferenceNumber: String? = delegate.arg3(String::class.java)

    override val storeCard: StoreCard? = delegate.arg4(StoreCard::class.java)

    override val surcharge: Boolean? = delegate.arg5(Boolean::class.java)

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        delegate.callOnFailure(manager, request, failure)
    }

    override fun onResult(request: Request, result: Transaction?, failure: Failure?) {
        delegate.callOnResult(request, result, failure)
    }

}
