/*
 * Wraps an ActionDelegate as a PaymentTransaction. Its five typed arguments are read once, at
 * construction, and its two flags are read on each call. Results and failures go back to the
 * delegate unchanged.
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
import io.renbeza.client.transaction.PaymentTransaction
import io.renbeza.client.transaction.StoreCard

internal class PaymentTransactionAction(delegate: ActionDelegate) : DelegatingRequestHandler<Transaction>(delegate),
    PaymentTransaction {

    override fun getProcessingUpdates(): Boolean = delegate.processingUpdates

    override fun getEarlyResult(): Boolean = delegate.earlyResult

    /**
     * Unlike LoyaltyTransactionAction, amount stays nullable here, with no default and no second
     * argument to arg1.
     */
    override val amount: Amount? = delegate.arg1(Amount::class.java)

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
