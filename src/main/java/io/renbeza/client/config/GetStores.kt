/*
 * Builds a config action that lists stores, optionally filtered by a query text and a linked flag.
 * The call overloads pass null for what they omit and end in the full overload. That overload
 * hands manager.requestFor an anonymous object that extends CallbackChunkedAction over the
 * caller's callback and implements GetStores. Success is not overridden here, so results reach the
 * callback through CallbackChunkedAction; this object adds the filters, a failure override,
 * request forwarding and a description.
 */
package io.renbeza.client.config

import app.dispatch2.CallbackChunkedAction
import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Privileges
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.domain.Store
import io.renbeza.client.meta.Compatibility
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.meta.Outcome
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.RenbezaApp
import client.internal.ClientSupport

@Require(Privileges.CONFIG_ADMIN, Privileges.CONFIG_ADMIN_REMOTE)
@Compatibility(RenbezaApp.GreaterOrEqualThan, "1.5.0")
interface GetStores : ConfigAction<List<Store>> {

    /**
     * Both filters default to null; the object built by call sets them from its arguments.
     */
    @Compatibility(RenbezaApp.GreaterOrEqualThan, version = "2.2.4")
    val query: String?
        get() = null

    @Compatibility(RenbezaApp.GreaterOrEqualThan, version = "2.2.4")
    val linked: Boolean?
        get() = null

    @Compatibility(RenbezaApp.GreaterOrEqualThan, version = "1.5.0")
    companion object Caller : Action.Caller {

        /**
         * Same as the full overload with no query, no linked flag and no request code. Explicit
         * overloads give Java callers the shorter forms.
         */
        @JvmStatic
        @Compatibility(outcome = Outcome.SUPPORTED, operator = RenbezaApp.LessThan, version = "1.7.0", note = "capped list for AppSwitch SDK < 1.5.0")
        @Require(Privileges.CONFIG_ADMIN, Privileges.CONFIG_ADMIN_REMOTE)
        fun call(manager: ConfigManager, @HandledThread callback: CallerCallback<List<Store>>): Boolean = call(manager, null, null, null, callback)

        @JvmStatic
        @Compatibility(outcome = Outcome.SUPPORTED, operator = RenbezaApp.LessThan, version = "1.7.0", note = "capped list for AppSwitch SDK < 1.5.0")
        @Require(Privileges.CONFIG_ADMIN, Privileges.CONFIG_ADMIN_REMOTE)
        fun call(manager: ConfigManager, @Compatibility(RenbezaApp.GreaterOrEqualThan, version = "2.2.4") query: String?, @HandledThread callback: CallerCallback<List<Store>>): Boolean = call(manager, query, null, null, callback)

        @JvmStatic
        @Compatibility(outcome = Outcome.SUPPORTED, operator = RenbezaApp.LessThan, version = "1.7.0", note = "capped list for AppSwitch SDK < 1.5.0")
        @Require(Privileges.CONFIG_ADMIN, Privileges.CONFIG_ADMIN_REMOTE)
        fun call(manager: ConfigManager, @Compatibility(RenbezaApp.GreaterOrEqualThan, version = "2.2.4") query: String?, @Compatibility(RenbezaApp.GreaterOrEqualThan, version = "2.2.4") linked: Boolean?, @HandledThread callback: CallerCallback<List<Store>>): Boolean = call(manager, query, linked, null, callback)

        /**
         * The Boolean is requestFor's result; requestCode goes both to requestFor and into
         * toString.
         */
        @JvmStatic
        @Compatibility(outcome = Outcome.SUPPORTED, operator = RenbezaApp.LessThan, version = "1.7.0", note = "capped list for AppSwitch SDK < 1.5.0")
        @Require(Privileges.CONFIG_ADMIN, Privileges.CONFIG_ADMIN_REMOTE)
        fun call(manager: ConfigManager, @Compatibility(RenbezaApp.GreaterOrEqualThan, version = "2.2.4") query: String? = null, @Compatibility(RenbezaApp.GreaterOrEqualThan, version = "2.2.4") linked: Boolean? = null, requestCode: Long? = null, @HandledThread callback: CallerCallback<List<Store>>): Boolean = manager.requestFor(object : CallbackChunkedAction<Store>(callback), GetStores {

            override val query = query
            override val linked = linked

            override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                // The super<CallbackChunkedAction> qualifier names which supertype's onFailure
                // runs, so failures are handled by that class's version.
                super<CallbackChunkedAction>.onFailure(manager, request, failure)
            }

            override fun onRequest(request: Request) {
                // The base class sees the request first. The callback is told afterwards, and only
                // if it implements RequestHandlerOnRequest.
                super.onRequest(request)
                (callback as? RequestHandlerOnRequest)?.onRequest(request)
            }

            // query takes precedence over linked, and a false linked flag still counts: query null
            // with linked false gives "linked: false". Both null gives a null detail.
            override fun toString() = ClientSupport.describeAction(this, "GetStores.call", requestCode, when {
                query != null -> "query: '$query'"
                linked != null -> "linked: $linked"
                else -> null
            })

        }, requestCode, { request -> request.process() })

        /** What the request handler made by [call] does: the created request is processed. */
        @JvmStatic
        fun processRequest(request: Request) {
            request.process()
        }
    }
}
