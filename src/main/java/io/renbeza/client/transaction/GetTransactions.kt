/*
 * Builds and dispatches a request for a list of transactions, optionally narrowed by batch number,
 * origin or entity. The companion's call wraps the caller's callback in an anonymous
 * CallbackChunkedAction that also implements GetTransactions. It copies the filter arguments into
 * that action's properties. It then hands the action to manager.requestFor together with the
 * request code and a handler that processes the request. The action's toString passes a one-line
 * summary of the filters to describeAction.
 */
package io.renbeza.client.transaction

import app.dispatch2.CallbackChunkedAction
import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Entity
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Privileges
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.Tier
import io.renbeza.client.domain.Transaction
import io.renbeza.client.meta.Compatibility
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.meta.Outcome
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.RenbezaApp
import support.describeAction

/**
 * Gets transactions, optionally restricted to a batch number, an origin or an entity.
 */
@Require(privileges = [Privileges.GET_TRANSACTIONS, Privileges.GET_TRANSACTIONS_REMOTE])
interface GetTransactions : TransactionAction<List<Transaction>> {

    /**
     * The optional batch number.
     */
    val batchNumber: String?
        get() = null

    /**
     * The optional entity.
     */
    @Compatibility(operator = RenbezaApp.LessThan, outcome = Outcome.NULL, version = "1.8.0")
    @Compatibility(note = "POS_LINK", operator = RenbezaApp.LessThan, outcome = Outcome.NULL, version = "1.9.0")
    val entity: Entity?
        get() = null

    /**
     * The optional origin of the batch number.
     */
    val origin: Tier?
        get() = null

    companion object Caller : Action.Caller {

        /**
         * The transaction limit.
         */
        const val TRANSACTION_LIMIT = 1000

        /**
         * Calls the action with the optional batch number, origin, entity and request code.
         */
        @JvmStatic
        @JvmOverloads
        @Require(privileges = [Privileges.GET_TRANSACTIONS, Privileges.GET_TRANSACTIONS_REMOTE])
        fun call(
            manager: TransactionManager,
            batchNumber: String?=null,
            origin: Tier?=null,
            entity: Entity?=null,
            requestCode: Long?=null,
            @HandledThread callback: CallerCallback<List<Transaction>>
        ) = manager.requestFor(object : CallbackChunkedAction<Transaction>(callback, TRANSACTION_LIMIT), GetTransactions {

            // These overrides replace the interface's null getters with the values passed to call,
            // so any filter left out stays null.
            override val batchNumber: String? = batchNumber
            override val origin: Tier? = origin
            override val entity: Entity? = entity

            // The qualified super call picks CallbackChunkedAction's onFailure handling for this
            // action.
            override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                super<CallbackChunkedAction>.onFailure(manager, request, failure)
            }

            // The inherited handling runs first; the request then reaches the caller only if the
            // callback also implements RequestHandlerOnRequest.
            override fun onRequest(request: Request) {
                super.onRequest(request)
                (callback as? RequestHandlerOnRequest)?.onRequest(request)
            }

            override fun toString(): String {
                val batchNumberString = batchNumber ?: "none"
                // An entity takes precedence over origin in the description: with an entity set,
                // origin is not shown. With neither set, the text reads "origin: any", for example
                // "batch-number: none; origin: any".
                val oriOrEntityString = entity?.let { "entity: $it" } ?: "origin: ${origin ?: "any"}"
                return describeAction("GetTransactions.call", requestCode, "batch-number: $batchNumberString; $oriOrEntityString")
            }

        }, requestCode, { request -> request.process() })


        /** What the request handler made by [call] does: the created request is processed. */
        @JvmStatic
        fun processRequest(request: Request) {
            request.process()
        }
    }
}
