/*
 * Requests the list of batches through a TransactionManager and hands it to a caller callback.
 * call builds one anonymous action that is both a CallbackChunkedAction, which is given the
 * callback, and a GetBatches. It passes that action, the timeout and a handler that processes the
 * request to requestFor, and returns requestFor's Boolean.
 */
package io.renbeza.client.transaction

import app.dispatch2.CallbackChunkedAction
import client.internal.ClientSupport
import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Privileges
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.domain.Batch
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.meta.Require

/**
 * Fetches [Batch]es.
 *
 * @see TransactionAction
 */
@Require(Privileges.GET_TRANSACTIONS, Privileges.GET_TRANSACTIONS_REMOTE)
interface GetBatches : TransactionAction<List<Batch>> {

    companion object Caller : Action.Caller {

        /**
         * No onSuccess is overridden here, so delivery of results is left to
         * CallbackChunkedAction, which holds the callback.
         */
        @JvmStatic
        @JvmOverloads
        @Require(Privileges.GET_TRANSACTIONS, Privileges.GET_TRANSACTIONS_REMOTE)
        fun call(
            manager: TransactionManager,
            timeout: Long? = null,
            @HandledThread callback: CallerCallback<List<Batch>>
        ): Boolean =
            manager.requestFor(
                object : CallbackChunkedAction<Batch>(callback), GetBatches {

                    override fun onFailure(
                        manager: Manager<*>, request: Request, failure: Failure
                    ) {
                        super<CallbackChunkedAction>.onFailure(manager, request, failure)
                    }

                    // The base CallbackChunkedAction handling runs first. The request is then
                    // passed to the callback only when the callback also implements
                    // RequestHandlerOnRequest.
                    override fun onRequest(request: Request) {
                        super.onRequest(request)
                        (callback as? RequestHandlerOnRequest)?.onRequest(request)
                    }

                    // GetBatches has no parameters besides the timeout, so null goes in the
                    // details slot.
                    override fun toString() = ClientSupport.describeAction(this, "GetBatches.call", timeout, null)

                },
                timeout,
                { request -> request.process() }
            )

        /** What the request handler made by [call] does: the created request is processed. */
        @JvmStatic
        fun processRequest(request: Request) {
            // Does the same single step as the lambda in call, but call does not use this
            // function.
            request.process()
        }
    }

}
