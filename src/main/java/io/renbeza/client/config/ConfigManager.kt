package io.renbeza.client.config

import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RequestHandler
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.RequestState
import io.renbeza.client.domain.RenbezaCredentials
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.processIfCreated

interface ConfigManager : Manager<ConfigAction<*>> {

    /**
     * The handler receives the created request; call relies on this to start processing it.
     */
    override fun requestFor(action: ConfigAction<*>, reference: Long?, @HandledThread handler: RequestHandlerOnRequest): Boolean

    override fun process(request: Request): Boolean

    fun clobber(credentials : RenbezaCredentials) : RenbezaCredentials

    companion object Caller {

        @JvmStatic
        fun <A> call(manager: ConfigManager, action: A, reference: Long? = null): Boolean
                where A : ConfigAction<*>, A : RequestHandler {
            // The request is processed as soon as it has been created.
            return manager.requestFor(action, reference) { request ->
                if (request.state == RequestState.CREATED) {
                    // Requests that already left CREATED are not processed again.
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
