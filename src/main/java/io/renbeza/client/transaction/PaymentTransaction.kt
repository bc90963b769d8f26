package io.renbeza.client.transaction

import app.dispatch2.AwaitableAction
import client.internal.ClientSupport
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

/**
 * A payment request through the [TransactionManager]. The result is a [Transaction] instance.
 */
@Require(privileges = [Privileges.PURCHASE, Privileges.PURCHASE_LATE_AMOUNT])
public interface PaymentTransaction : TransactionAction<Transaction>, MustRemainInBackground<Transaction> {

    /**
     * Builds payment requests; the returned object is the request, so it can be tracked after the
     * call returns.
     */
    public companion object Caller : Action.Caller {
        /**
         * Creates and returns a new payment request.
         *
         * @param manager the [TransactionManager] to request this action from
         * @param amount the amount of the transaction, or `null` for a late amount
         * @param scheme the card scheme to apply for the transaction
         * @param posReferenceNumber the POS reference number
         * @param storeCard the store card
         * @param surcharge the surcharge flag
         * @param process true to process the new request at once, false to return it unprocessed, null to leave it to the callback
         * @param timeout the `timeout` of the action, in milliseconds, or `null`
         * @param callback the callback to receive the success or failure result
         * @return the new request
         */
        @JvmStatic
        @JvmOverloads
        @Require(privileges = [Privileges.PURCHASE, Privileges.PURCHASE_LATE_AMOUNT])
        public fun call(
                manager: TransactionManager,
                amount: Amount?,
                scheme: Scheme? = null,
                @Compatibility(
                        operator = RenbezaApp.LessThan,
                        version = "1.5.0",
                        outcome = Outcome.FAILURE
                )
                posReferenceNumber: String? = null,
                @Compatibility(
                        operator = RenbezaApp.LessThan,
                        version = "1.8.0",
                        outcome = Outcome.FAILURE
                )
                @Require(privileges = [Privileges.STORE_CARD])
                storeCard: StoreCard? = null,
                @Compatibility(
                        operator = RenbezaApp.LessThan,
                        version = "2.1.0",
                        outcome = Outcome.FAILURE
                )
                surcharge: Boolean? = null,
                process: Boolean? = true,
                timeout: Long? = null,
                @HandledThread callback: CallerCallback<Transaction>
        ): Request =
                ClientSupport.requestFromTransaction(manager, timeout, process, object : AwaitableAction(), PaymentTransaction, RequestHandlerOnRequest {

                    // The parameters are captured as-is, overriding the interface getters that
                    // default to null. process and timeout go to the request instead of
                    // being stored here.
                    override val amount = amount
                    override val scheme = scheme
                    override val posReferenceNumber = posReferenceNumber
                    override val storeCard = storeCard
                    override val surcharge = surcharge

                    override fun onSuccess(request: Request, transaction: Transaction) = callback(transaction, null)

                    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                        // The qualifier is needed because onFailure is inherited from both
                        // AwaitableAction and the action interface. The AwaitableAction handling
                        // runs before the caller is told.
                        super<AwaitableAction>.onFailure(manager, request, failure)
                        // The caller gets whatever Transaction the failure yields for that class,
                        // together with the failure itself, rather than a bare null.
                        callback(failure[Transaction::class.java], failure)
                    }

                    // The request is forwarded only when the callback also implements
                    // RequestHandlerOnRequest; otherwise this does nothing.
                    override fun onRequest(request: Request) = (callback as? RequestHandlerOnRequest)?.onRequest(request) ?: Unit

                    override fun toString(): String {
                        // A null amount shows as "late" and a null scheme as "default". Store card
                        // and surcharge are left out of the text when null.
                        return ClientSupport.describeAction(this, "PaymentTransaction.call", timeout, "amount: ${amount ?: "late"}; scheme: ${scheme ?: "default"}; pos-ref-number: ${posReferenceNumber ?: "none"}${if (storeCard == null) "" else "; store-card: $storeCard"}${if (surcharge == null) "" else "; surcharge: $surcharge"}")
                    }

                })

    }

    /** The amount of the transaction; or `null` for a late amount. */
    public val amount: Amount?

    /** The scheme that describes the payment card. */
    public val scheme: Scheme? get() = null

    /** The POS reference number of the payment request. */
    @Compatibility(
            operator = RenbezaApp.LessThan,
            version = "1.5.0",
            outcome = Outcome.FAILURE
    )
    /**
     * Defaults to null, so implementations need not override it. A non-null value fails on apps
     * older than the stated version.
     */
    public val posReferenceNumber: String? get() = null

    /** The store card to use for the transaction. */
    @Compatibility(
            operator = RenbezaApp.LessThan,
            version = "1.8.0",
            outcome = Outcome.FAILURE
    )
    /**
     * Setting a store card also needs the STORE_CARD privilege, beyond the payment privileges.
     */
    @Require(privileges = [Privileges.STORE_CARD])
    public val storeCard: StoreCard? get() = null

    /** The surcharge flag. */
    @Compatibility(
            operator = RenbezaApp.LessThan,
            version = "2.1.0",
            outcome = Outcome.FAILURE
    )
    /**
     * Null leaves the surcharge unset; it is not the same as false.
     */
    public val surcharge: Boolean? get() = null

}
