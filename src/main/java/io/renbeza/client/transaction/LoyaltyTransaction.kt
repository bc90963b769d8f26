/*
 * Defines a purchase action whose amount the caller supplies through onAmount once a loyalty token
 * is available, plus a companion call that builds and submits it. Call creates an anonymous
 * AwaitableAction that implements both LoyaltyTransaction and RequestHandlerOnRequest, and fills
 * its properties from the arguments. It passes that action, with the manager, request code and
 * background flag, to requestFromTransaction and returns the resulting Request. Success and
 * failure both end in the single CallerCallback. Amount queries are delegated to onAmountHandler,
 * and request notifications are forwarded to the callback when it can take them.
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
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Transaction
import io.renbeza.client.meta.Compatibility
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.meta.Outcome
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.ShortLived
import io.renbeza.client.meta.RenbezaApp
import support.requestFromTransaction
import support.describeAction

/**
 * A purchase whose amount is supplied through the on-amount callback once a loyalty token is available.
 */
@Require(privileges = [Privileges.PURCHASE])
interface LoyaltyTransaction : TransactionAction<Transaction>, MustRemainInBackground<Transaction>, LoyaltyTransactionOnAmount {

    /**
     * the transaction amount.
     */
    val amount: Amount

    /**
     * An optional POS reference number.
     */
    @Compatibility(operator = RenbezaApp.LessThan, outcome = Outcome.FAILURE, version = "1.5.0")
    val posReferenceNumber: String?
        get() = null

    /**
     * The intended scheme.
     */
    val scheme: Scheme?
        get() = null

    /**
     * The optional store-card.
     */
    @Compatibility(operator = RenbezaApp.LessThan, outcome = Outcome.FAILURE, version = "1.8.0")
    @Require(privileges = [Privileges.STORE_CARD])
    val storeCard: StoreCard?
        get() = null

    /**
     * The optional surcharge flag.
     */
    @Compatibility(operator = RenbezaApp.LessThan, outcome = Outcome.FAILURE, version = "2.1.0")
    val surcharge: Boolean?
        get() = null

    /**
     * Called with the loyalty token to receive the transaction amount.
     */
    @HandledThread
    override fun onAmount(request: Request, @ShortLived token: LoyaltyToken, callback: Action.Callback<Amount>)

    /**
     * Unlike the other optional arguments, background defaults to true. It goes to
     * requestFromTransaction rather than onto the action, while amount has no default anywhere and
     * must always be given.
     */
    companion object Caller : Action.Caller {

        /**
         * Calls the action with the optional scheme, POS reference number, store-card, surcharge, background flag and
         * request code.
         */
        @JvmStatic
        @JvmOverloads
        @Require(privileges = [Privileges.PURCHASE])
        fun call(
            manager: TransactionManager,
            amount: Amount,
            scheme: Scheme?=null,
            @Compatibility(operator = RenbezaApp.LessThan, outcome = Outcome.FAILURE, version = "1.5.0")
            posReferenceNumber: String?=null,
            @Compatibility(operator = RenbezaApp.LessThan, outcome = Outcome.FAILURE, version = "1.8.0")
            @Require(privileges = [Privileges.STORE_CARD])
            storeCard: StoreCard?=null,
            @Compatibility(operator = RenbezaApp.LessThan, outcome = Outcome.FAILURE, version = "2.1.0")
            surcharge: Boolean?=null,
            background: Boolean?=true,
            requestCode: Long?=null,
            @HandledThread onAmountHandler: LoyaltyTransactionOnAmount, @HandledThread callback: CallerCallback<Transaction>
        ): Request = requestFromTransaction(manager, requestCode, background, object : AwaitableAction(), LoyaltyTransaction,
                RequestHandlerOnRequest {

            // Each property copies the matching call argument, overriding the interface's null
            // getters where they exist.
            override val amount: Amount = amount
            override val posReferenceNumber: String? = posReferenceNumber
            override val storeCard: StoreCard? = storeCard
            override val scheme: Scheme? = scheme
            override val surcharge: Boolean? = surcharge

            // Success reports the transaction with a null failure, through the same callback that
            // failures use below.
            override fun onSuccess(request: Request, transaction: Transaction) = callback(transaction, null)

            // No amount logic lives here: the short-lived token and the amount callback go
            // unchanged to the onAmountHandler given to call.
            override fun onAmount(request: Request, @ShortLived token: LoyaltyToken, callback: Action.Callback<Amount>) = onAmountHandler.onAmount(request, token, callback)

            // AwaitableAction's own failure handling runs before the caller is told.
            override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                super<AwaitableAction>.onFailure(manager, request, failure)
                // The caller receives whatever Transaction the failure carries, looked up by class
                // through failure.get, together with the failure itself.
                callback(failure.get(Transaction::class.java), failure)
            }

            // Unlike GetTransactions, no inherited onRequest runs first. The request reaches the
            // caller only when the callback also implements RequestHandlerOnRequest.
            override fun onRequest(request: Request) {
                (callback as? RequestHandlerOnRequest)?.onRequest(request)
            }

            override fun toString(): String {
                val schemeString = scheme ?: "default"
                val posRefString = posReferenceNumber ?: "none"
                // Store-card and surcharge segments appear only when set, each carrying its own
                // leading separator. For example, amount A with surcharge true and nothing else
                // gives "amount: A; scheme: default; pos-ref-number: none; surcharge: true".
                val storeCardString = storeCard?.let { "; store-card: $it" } ?: ""
                val surchargeString = surcharge?.let { "; surcharge: $it" } ?: ""
                return describeAction("LoyaltyTransaction.call", requestCode, "amount: $amount; scheme: $schemeString; pos-ref-number: $posRefString$storeCardString$surchargeString")
            }

        })

    }

}
