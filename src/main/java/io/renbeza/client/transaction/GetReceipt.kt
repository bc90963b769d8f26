/*
 * Fetches the receipt of one transaction, named by a request identifier, through a
 * TransactionManager. call wraps the callback in an anonymous GetReceipt that reports a receipt as
 * (receipt, null) and a failure as (null, failure). It passes that object to requestFor with the
 * timeout and a handler. The handler writes the locale into the request's transaction options and
 * only then calls process, so the locale is in place before processing starts.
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
import io.renbeza.client.domain.Receipt
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.meta.Require
import java.util.Locale

/**
 * Fetches the [Receipt] of a transaction by its request identifier, optionally for a given
 * cardholder locale.
 *
 * @see TransactionAction
 */
@Require(Privileges.GET_TRANSACTIONS)
interface GetReceipt : TransactionAction<Receipt> {

    /**The request identifier of the transaction whose receipt is fetched.*/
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
            @HandledThread callback: CallerCallback<Receipt>,
        ): Boolean =
            manager.requestFor(
                object : GetReceipt, RequestHandlerOnRequest {

                    // Unlike CancellationTransaction, GetReceipt gives requestId no default
                    // getter, so this override is required. A null identifier is kept as given.
                    override val requestId: String? = requestId

                    override fun onSuccess(request: Request, receipt: Receipt) {
                        callback(receipt, null)
                    }

                    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                        // A failure yields no receipt. The result slot is null on this path,
                        // whereas CancellationTransaction takes a value from the failure.
                        callback(null, failure)
                    }

                    override fun onRequest(request: Request) {
                        (callback as? RequestHandlerOnRequest)?.onRequest(request)
                    }

                    override fun toString(): String {
                        // With no locale the details read, for example, "request-id: abc; locale:
                        // default".
                        return ClientSupport.describeAction(this, "GetReceipt.call", timeout,
                            "request-id: $requestId; " +
                                    "locale: ${locale ?: "default"}")
                    }

                },
                timeout,
                { request ->
                    if (locale != null) {
                        (request.options() as TransactionRequestOptions).cardHolderLocale = locale
                    }
                    // Processing happens whether or not a locale was given. Without one, the card
                    // holder locale already in the options is left as it was.
                    request.process()
                }
            )

        /** What the request handler made by [call] does: a locale becomes the card holder locale, then the request is processed. */
        @JvmStatic
        fun applyLocale(locale: Locale?, request: Request) {
            // A null locale skips the cast, so the options are read as TransactionRequestOptions
            // only when there is a locale to store.
            if (locale != null) {
                (request.options() as TransactionRequestOptions).cardHolderLocale = locale
            }
            request.process()
        }
    }

}
