/*
 * Fetches one transaction by request identifier through a TransactionManager and reports it to a
 * caller callback. call builds an anonymous GetTransaction whose onSuccess and onFailure turn the
 * outcome into (transaction, null) or (null, failure). It gives requestFor a handler that sets the
 * request's transaction options before processing the request. The locale decides two options at
 * once: which receipt tier is requested and which card holder locale is used.
 */
package io.renbeza.client.transaction

import client.internal.ClientSupport
import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Privileges
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.Tier
import io.renbeza.client.domain.Transaction
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.meta.Require
import java.util.Locale

/**
 * Fetches a [Transaction] by its request identifier. With a locale, the receipt is requested
 * as [Tier.LOCAL] for that cardholder locale, otherwise as [Tier.REMOTE].
 *
 * @see TransactionAction
 */
@Require(Privileges.GET_TRANSACTIONS)
interface GetTransaction : TransactionAction<Transaction> {

    /**The identifier of the [Transaction] to be fetched.*/
    val requestId: String?

    companion object Caller : Action.Caller {

        @JvmStatic
        @JvmOverloads
        @Require(Privileges.GET_TRANSACTIONS)
        fun call(
            manager: TransactionManager,
            requestId: String?,
            locale: Locale? = null,
            timeout: Long? = null,
            @HandledThread callback: CallerCallback<Transaction>,
        ): Boolean =
            manager.requestFor(
                object : GetTransaction, RequestHandlerOnRequest {

                    // A null identifier is kept as given and is also shown as null in toString.
                    override val requestId: String? = requestId

                    override fun onSuccess(request: Request, transaction: Transaction) {
                        callback(transaction, null)
                    }

                    // No transaction is taken from the failure, so the callback gets null as its
                    // result on this path.
                    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                        callback(null, failure)
                    }

                    // The callback learns of the request only if it also implements
                    // RequestHandlerOnRequest; otherwise nothing is forwarded.
                    override fun onRequest(request: Request) {
                        (callback as? RequestHandlerOnRequest)?.onRequest(request)
                    }

                    override fun toString(): String {
                        // The locale is shown under the label receipt and reads "no" when absent,
                        // because here it decides whether a local receipt is asked for.
                        return ClientSupport.describeAction(this, "GetTransaction.call", timeout,
                            "request-id: $requestId; " +
                                    "receipt: ${locale ?: "no"}")
                    }

                },
                timeout,
                { request ->
                    val options = request.options() as TransactionRequestOptions
                    // For example, Locale.GERMAN gives receipt LOCAL with card holder locale
                    // GERMAN, and a null locale gives receipt REMOTE.
                    options.receipt = if (locale == null) Tier.REMOTE else Tier.LOCAL
                    // This assignment is unconditional, so a null locale replaces any card holder
                    // locale already in the options, unlike GetReceipt, which leaves it untouched.
                    options.cardHolderLocale = locale
                    request.process()
                }
            )

        /** What the request handler made by [call] does: the locale picks the receipt, then the request is processed. */
        @JvmStatic
        fun applyLocale(locale: Locale?, request: Request) {
            // Does the same steps as the handler in call. The options are cast before the locale
            // is checked, so the cast happens even when the locale is null.
            val options = request.options() as TransactionRequestOptions
            options.receipt = if (locale == null) Tier.REMOTE else Tier.LOCAL
            options.cardHolderLocale = locale
            request.process()
        }
    }

}
