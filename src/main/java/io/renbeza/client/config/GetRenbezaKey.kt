/*
 * Builds a config action that fetches a key of a chosen type. Every call overload ends in the
 * four-argument one. That overload gives manager.requestFor one anonymous object that serves as
 * both the action and the request handler, plus the request id and a lambda that processes the
 * request. Results reach the callback as (key, null) or (null, failure).
 */
package io.renbeza.client.config

import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Privileges
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.RenbezaKey
import io.renbeza.client.RenbezaKeyType
import io.renbeza.client.RenbezaKeyTypes
import io.renbeza.client.meta.Compatibility
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.RenbezaApp
import client.internal.ClientSupport

@Require(Privileges.LOGIN, Privileges.CONFIG)
@Compatibility(RenbezaApp.GreaterOrEqualThan, "1.5.0")
interface GetRenbezaKey : ConfigAction<RenbezaKey> {

    /**
     * Defaults to PASSWORD here. The object built by call overrides it with the caller's type.
     */
    val type: RenbezaKeyType
        get() = RenbezaKeyTypes.PASSWORD

    @Compatibility(RenbezaApp.GreaterOrEqualThan, "1.5.0")
    companion object Caller : Action.Caller {

        @JvmStatic
        @Require(Privileges.LOGIN, Privileges.CONFIG)
        fun call(manager: ConfigManager, @HandledThread callback: CallerCallback<RenbezaKey>) = call(manager, RenbezaKeyTypes.PASSWORD, null, callback)

        @JvmStatic
        @Require(Privileges.LOGIN, Privileges.CONFIG)
        fun call(manager: ConfigManager, type: RenbezaKeyType, @HandledThread callback: CallerCallback<RenbezaKey>) = call(manager, type, null, callback)

        @JvmStatic
        @Require(Privileges.LOGIN, Privileges.CONFIG)
        fun call(manager: ConfigManager, type: RenbezaKeyType, requestId: Long?, @HandledThread callback: CallerCallback<RenbezaKey>): Boolean = manager.requestFor(object : GetRenbezaKey, RequestHandlerOnRequest {

            override val type = type

            override fun onSuccess(request: Request, key: RenbezaKey) {
                callback(key, null)
            }

            override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                callback(null, failure)
            }

            // The notification is forwarded only if the callback object also implements
            // RequestHandlerOnRequest; otherwise it is dropped.
            override fun onRequest(request: Request) {
                (callback as? RequestHandlerOnRequest)?.onRequest(request)
            }

            override fun toString() = ClientSupport.describeAction(this, "GetRenbezaKey.call", requestId, "type: $type")

        }, requestId, { request -> request.process() })

        /** What the request handler made by [call] does: the created request is processed. */
        @JvmStatic
        fun processRequest(request: Request) {
            request.process()
        }
    }
}
