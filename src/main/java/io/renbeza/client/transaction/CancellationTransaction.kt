package io.renbeza.client.transaction

import app.dispatch2.AwaitableAction
import client.internal.ClientSupport
import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Privileges
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.domain.Transaction
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.meta.Require
import io.renbeza.client.RequestOptions
import java.util.Locale

/**
 * Cancels a [Transaction] by its request identifier, or the latest one if no identifier is given.
 *
 * @see TransactionAction
 */
@Require(Privileges.CANCELLATION)
interface CancellationTransaction : TransactionAction<Transaction> {

    /**The identifier of the request to be canceled.*/
    val requestId: String?
        get() = null

    /**
     * The Boolean reverso and the trailing 8 are handed to ClientSupport.requestFromTransaction as
     * given; the call returns the Request it produces, whereas the other callers in this package
     * return a Boolean.
     */
    companion object Caller : Action.Caller {

        @JvmStatic
        @JvmOverloads
        @Require(Privileges.CANCELLATION)
        fun call(
            manager: TransactionManager,
            requestId: String? = null,
            locale: Locale? = null,
            reverso: Boolean? = true,
            timeout: Long? = null,
            @HandledThread callback: CallerCallback<Transaction>
        ): Request =
            ClientSupport.requestFromTransaction(
                manager,
                timeout,
                reverso,
                object : AwaitableAction(), CancellationTransaction, RequestHandlerOnRequest {

                    // Captured once at creation; null means the latest transaction is cancelled.
                    override val requestId: String? = requestId

                    override fun onSuccess(request: Request, transaction: Transaction) {
                        callback(transaction, null)
                    }

                    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                        // The inherited AwaitableAction failure handling runs before the caller's
                        // callback.
                        super<AwaitableAction>.onFailure(manager, request, failure)
                        // Unlike GetReceipt and GetTransaction, the failure path passes along
                        // whatever Transaction the failure carries instead of null, so the caller
                        // can get both a transaction and the failure.
                        callback(failure.get(Transaction::class.java), failure)
                    }

                    override fun onRequest(request: Request) {
                        (callback as? RequestHandlerOnRequest)?.onRequest(request)
                    }

                    override fun toString() = ClientSupport.describeAction(this, "CancellationTransaction.call", timeout,
                        "request-id: ${requestId ?: "latest"}; " +
                                "locale: ${locale ?: "default"}")

                },
                // Applies the cardholder locale to the transaction options, if both are present.
                { _, _, transactionOptions ->
                    if (locale != null && transactionOptions != null) {
                        // Without a transaction options object the locale is not applied and no
                        // error is raised.
                        transactionOptions.cardHolderLocale = locale
                    }
                },
                8
            )

        /** What the options handler made by [call] does: a locale becomes the card holder locale. */
        @JvmStatic
        fun applyLocale(locale: Locale?, request: Request, options: RequestOptions, transactionOptions: TransactionRequestOptions?) {
            if (locale != null && transactionOptions != null) {
                transactionOptions.cardHolderLocale = locale
            }
        }
    }

}
