package io.renbeza.client.samples

import io.renbeza.client.Action
import io.renbeza.client.Logger
import io.renbeza.client.Request
import io.renbeza.client.RequestOptions
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.transaction.LoyaltyTransaction
import io.renbeza.client.transaction.TransactionRequestOptions
import java.util.Locale

/**
 * How the coroutine-based process transaction samples answer the Renbeza app: the request options
 * they set and the loyalty amounts they supply.
 */
object ProcessTransactionCallSuspendSamples {

    /** The Renbeza app shows its screens in the POS app's locale. */
    @JvmStatic
    fun applyRequestOptions(request: Request, options: RequestOptions, transactionOptions: TransactionRequestOptions?) {
        options.appLocale = Locale.getDefault()
    }

    /** The card holder's receipt is in the POS app's locale too, when the request has transaction options. */
    @JvmStatic
    fun applyTransactionRequestOptions(request: Request, options: RequestOptions, transactionOptions: TransactionRequestOptions?) {
        applyRequestOptions(request, options, transactionOptions)
        transactionOptions?.cardHolderLocale = Locale.getDefault()
    }

    /** The loyalty payment's own amount answers the loyalty token. */
    @JvmStatic
    fun supplyLoyaltyAmount(logger: Logger, request: Request, token: LoyaltyToken, callback: Action.Callback<Amount>) {
        val amount = (request.action as LoyaltyTransaction).amount
        logger("Incoming loyalty token: %s -> %s: %s", request, token, amount)
        callback.invoke(request, amount)
    }

    /** As [supplyLoyaltyAmount], for a loyalty payment whose amount is only known once the token is. */
    @JvmStatic
    fun supplyLateLoyaltyAmount(logger: Logger, request: Request, token: LoyaltyToken, callback: Action.Callback<Amount>) {
        val amount = (request.action as LoyaltyTransaction).amount
        logger("Incoming loyalty token, late amount: %s -> %s: %s", request, token, amount)
        callback.invoke(request, amount)
    }

}
