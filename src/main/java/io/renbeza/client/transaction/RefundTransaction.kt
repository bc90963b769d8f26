/*
 * Defines a refund action with an optional amount, scheme and POS reference number, plus a static
 * call helper that wraps these in an anonymous action and passes it to requestFromTransaction with
 * the manager, timeout limit and receipt flag. That action reports to the caller's callback: on
 * success with the transaction, on failure with the failure and any transaction it carries.
 * Request creation is forwarded only to a callback that also implements RequestHandlerOnRequest.
 */
package io.renbeza.client.transaction

import app.dispatch2.AwaitableAction
import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.MustRemainInBackground
import io.renbeza.client.Privileges
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Transaction
import io.renbeza.client.meta.Compatibility
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.meta.Outcome
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.RenbezaApp
import support.describeAction
import support.requestFromTransaction

@Require(privileges=[Privileges.REFUND, Privileges.REFUND_LATE_AMOUNT])
interface RefundTransaction : TransactionAction<Transaction>, MustRemainInBackground<Transaction> {

    // null for a refund with a late amount
    val amount: Amount?

    @Compatibility(operator=RenbezaApp.LessThan, outcome=Outcome.FAILURE, version="1.5.0")
    val posReferenceNumber: String?
        get() = null

    val scheme: Scheme?
        get() = null

    companion object Caller : Action.Caller {

        @JvmStatic
        @JvmOverloads
        @Require(privileges=[Privileges.REFUND, Privileges.REFUND_LATE_AMOUNT])
        fun call(manager: TransactionManager, amount: Amount?, scheme: Scheme? = null, @Compatibility(operator=RenbezaApp.LessThan, outcome=Outcome.FAILURE, version="1.5.0") posReferenceNumber: String? = null, printReceipt: Boolean? = true, timeoutLimit: Long? = null, @HandledThread callback: CallerCallback<Transaction>): Request {
            // Captures the call arguments in one object that is the awaitable action, the refund
            // description and the request-created handler at once.
            return requestFromTransaction(manager, timeoutLimit, printReceipt, object : AwaitableAction(), RefundTransaction, RequestHandlerOnRequest {
                override val scheme: Scheme? = scheme
                override val amount: Amount? = amount
                override val posReferenceNumber: String? = posReferenceNumber
                override fun onSuccess(request: Request, transaction: Transaction) = callback(transaction, null)
                override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                    // AwaitableAction's own failure handling runs before the caller's callback
                    // sees the failure.
                    super<AwaitableAction>.onFailure(manager, request, failure)
                    // Passes whatever Transaction the failure holds together with the failure
                    // itself.
                    callback(failure.get(Transaction::class.java), failure)
                }
                override fun onRequest(request: Request) {
                    (callback as? RequestHandlerOnRequest)?.onRequest(request)
                }
                // With amount, scheme and posReferenceNumber all null, the detail text reads
                // "amount: late; scheme: default; pos-ref-number: none".
                override fun toString() = describeAction(this, "RefundTransaction.call", timeoutLimit, "amount: ${amount ?: "late"}; scheme: ${scheme ?: "default"}; pos-ref-number: ${posReferenceNumber ?: "none"}")
            })
        }

    }

}
