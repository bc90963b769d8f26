/*
 * Fetches the Renbeza capabilities through a config action, with a companion whose call builds an
 * anonymous action, hands it to the manager's requestFor and processes the created request
 * straight away. Success and failure both end in the one CallerCallback, as (result, null) or
 * (null, failure).
 */
package io.renbeza.client.config

import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Capabilities
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Privileges
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.meta.Compatibility
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.RenbezaApp
import client.internal.ClientSupport

/**
Config action that gets the Renbeza capabilities.
 */
@Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "1.4.0")
@Require(Privileges.CONFIG)
interface GetCapabilities : ConfigAction<Capabilities> {

    @Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "1.4.0")
    companion object Caller : Action.Caller {

        /**
         * The Boolean returned by requestFor is returned unchanged, whereas the ConfigureRenbeza
         * overloads return a Request.
         */
        @JvmStatic
        @JvmOverloads
        @Require(Privileges.CONFIG)
        fun call(
            manager: ConfigManager,
            requestTimeoutMillis: Long? = null,
            @HandledThread callback: CallerCallback<Capabilities>
        ): Boolean {
            // Unlike ConfigureRenbeza, this is not an AwaitableAction. Failures go straight to the
            // callback with no inherited handling first.
            val action = object : GetCapabilities, RequestHandlerOnRequest {

                // The first callback argument is non-null only on success.
                override fun onSuccess(request: Request, result: Capabilities) =
                    callback.invoke(result, null)

                // Failure reaches the callback in one step, with the result slot set to null.
                override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) =
                    callback.invoke(null, failure)

                // The hook is forwarded only when the callback also implements
                // RequestHandlerOnRequest, and otherwise the elvis yields Unit.
                override fun onRequest(request: Request) =
                    (callback as? RequestHandlerOnRequest)?.onRequest(request) ?: Unit

                // The detail is null because call takes no arguments other than the timeout.
                override fun toString() =
                    ClientSupport.describeAction(
                        this,
                        "GetCapabilities.call",
                        requestTimeoutMillis,
                        null
                    )
            }

            // The lambda receives the request that requestFor creates and processes it at once,
            // the same step that processRequest performs.
            return manager.requestFor(action, requestTimeoutMillis) { request -> request.process() }
        }

        /** What the request handler made by [call] does: the created request is processed. */
        @JvmStatic
        fun processRequest(request: Request) {
            request.process()
        }
    }
}
