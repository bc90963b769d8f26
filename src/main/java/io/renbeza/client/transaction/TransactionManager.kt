package io.renbeza.client.transaction

import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RequestHandler
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.RequestState
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.processIfCreated

/**
 * The [Manager] handling [TransactionAction]s.
 */
interface TransactionManager : Manager<TransactionAction<*>> {

    /**
     * Process the given [request].
     *
     * @param request the request to process
     */
    override fun process(request: Request): Boolean

    /**
     * Retrieve the transaction request options for the given [request].
     *
     * @param request the request to fetch options for
     * @return the request options
     */
    override fun options(request: Request): TransactionRequestOptions

    /**
     * Create a request that will perform the given [action].
     *
     * @param action the transaction action to perform
     * @param timeoutLimit optionally override the request timeout limit
     * @param callback callback to notify about the created request
     * @return true if a request was created for the action
     */
    override fun requestFor(action: TransactionAction<*>, timeoutLimit: Long?, @HandledThread callback: RequestHandlerOnRequest): Boolean

    companion object Caller {

        /**
         * Call an [action] by creating a request for the action and processing the request
         * if it is still in state [RequestState.CREATED].
         *
         * @param manager the manager to create a request with
         * @param action the action to create a request for and process
         * @param timeoutLimit optionally override timeout limit
         * @return true if a request was created for the action
         */
        @JvmStatic
        fun <A> call(manager: TransactionManager, action: A, timeoutLimit: Long? = null): Boolean where A : TransactionAction<*>, A : RequestHandler {
            // The returned value is requestFor's, so true only means a request was created, not
            // that it was processed.
            return manager.requestFor(action, timeoutLimit) { request ->
                if (request.state == RequestState.CREATED) {
                    // Only a request still in CREATED is processed. A request in any other state
                    // when the callback runs is left as it is, so it is never processed twice from
                    // here.
                    request.process()
                }
            }
        }


        /** What the request handler made by [call] does: a request still CREATED is processed. */
        @JvmStatic
        fun processIfCreated(request: Request) {
            request.processIfCreated()
        }
    }

}
