package io.renbeza.client.transaction

import client.internal.ClientSupport
import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.MustRemainInBackground
import io.renbeza.client.Privileges
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.Tier
import io.renbeza.client.domain.Transaction
import io.renbeza.client.meta.Compatibility
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.RenbezaApp

/**
 * Processes a pending transaction.
 */
@Compatibility(
        operator = RenbezaApp.GreaterOrEqualThan,
        version = "1.8.0"
)
/**
 * All three privileges are listed, covering both lookup and the purchase or refund being resumed.
 */
@Require(privileges = [
        Privileges.GET_TRANSACTIONS_REMOTE,
        Privileges.PURCHASE,
        Privileges.REFUND
])
public interface ProcessPendingTransaction : TransactionAction<Transaction>, MustRemainInBackground<Transaction> {

    @Compatibility(
            operator = RenbezaApp.GreaterOrEqualThan,
            version = "1.8.0"
    )
    public companion object Caller : Action.Caller {

        /**
         * Creates and processes a new process-pending-transaction request.
         *
         * @param manager the [TransactionManager] to request this action from
         * @param requestId the optional ID of the request to be processed; or none for the first pending transaction
         * @param receipt the optional receipt tier to set on the request options
         * @param timeout the `timeout` of the action, in milliseconds, or `null`
         * @param callback the callback to receive the success or failure result
         */
        @JvmStatic
        @JvmOverloads
        @Require(privileges = [
                Privileges.GET_TRANSACTIONS_REMOTE,
                Privileges.PURCHASE,
                Privileges.REFUND
        ])
        /**
         * Returns the Boolean from requestFor rather than a Request object. The handler below only
         * runs once the request is handed over.
         */
        public fun call(manager: TransactionManager, requestId: String? = null, receipt: Tier? = null, timeout: Long? = null, @HandledThread callback: CallerCallback<Transaction>): Boolean =
                manager.requestFor(object : ProcessPendingTransaction, RequestHandlerOnRequest {

                    // Null selects the first pending transaction instead of a specific one.
                    override val requestId: String? = requestId

                    override fun onSuccess(request: Request, transaction: Transaction) = callback(transaction, null)

                    // Failures never carry a transaction here; the callback always gets null with
                    // the failure.
                    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) = callback(null, failure)

                    // Forwards only when the callback also implements RequestHandlerOnRequest;
                    // otherwise this does nothing.
                    override fun onRequest(request: Request) = (callback as? RequestHandlerOnRequest)?.onRequest(request) ?: Unit

                    override fun toString(): String {
                        // A null requestId shows as "first", matching the
                        // first-pending-transaction fallback.
                        return ClientSupport.describeAction(this, "ProcessPendingTransaction.call", timeout, "request-id: ${requestId ?: "first"}; receipt: ${if (receipt == null) "no" else "$receipt"}")
                    }

                }, timeoutLimit = timeout, callback = { request ->
                    // Applies the receipt tier, if any, before processing the request
                    if (receipt != null) {
                        (request.options() as TransactionRequestOptions).receipt = receipt
                    }
                    request.process()
                })


        /** What the request handler made by [call] does: a receipt tier goes into the options, then the request is processed. */
        @JvmStatic
        fun setReceiptAndProcess(receipt: Tier?, request: Request) {
            if (receipt != null) {
                (request.options() as TransactionRequestOptions).receipt = receipt
            }
            request.process()
        }
    }

    /**
     * The optional request ID to identify the request to process; or none for the first pending transaction.
     */
    public val requestId: String? get() = null

}
