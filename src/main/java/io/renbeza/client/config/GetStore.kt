/*
 * Builds a config action that fetches one store, optionally chosen by acquirer store id or by
 * store id. The call overloads fill missing arguments with null and end in the full overload. That
 * overload hands manager.requestFor an anonymous GetStore that is also its own request handler,
 * along with the request code and a lambda that processes the request. The callback gets (store,
 * null) on success and (null, failure) on failure.
 */
package io.renbeza.client.config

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
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.RenbezaApp
import client.internal.ClientSupport

@Require(Privileges.CONFIG, Privileges.CONFIG_ADMIN, Privileges.CONFIG_ADMIN_REMOTE)
@Compatibility(RenbezaApp.GreaterOrEqualThan, "1.4.0")
interface GetStore : ConfigAction<Store> {

    /**
     * Both selectors default to null; call only sets them from its arguments.
     */
    @Require(Privileges.CONFIG_ADMIN, Privileges.CONFIG_ADMIN_REMOTE)
    @Compatibility(RenbezaApp.GreaterOrEqualThan, "2.2.4")
    val acquirerStoreId: String?
        get() = null

    @Require(Privileges.CONFIG_ADMIN, Privileges.CONFIG_ADMIN_REMOTE)
    @Compatibility(RenbezaApp.GreaterOrEqualThan, "2.2.4")
    val storeId: Long?
        get() = null

    @Compatibility(RenbezaApp.GreaterOrEqualThan, "1.4.0")
    companion object Caller : Action.Caller {

        @JvmStatic
        @Require(Privileges.CONFIG)
        fun call(manager: ConfigManager, @HandledThread callback: CallerCallback<Store>) = call(manager, null, null, null, callback)

        @JvmStatic
        @Require(Privileges.CONFIG)
        fun call(manager: ConfigManager, @Require(Privileges.CONFIG_ADMIN, Privileges.CONFIG_ADMIN_REMOTE) @Compatibility(RenbezaApp.GreaterOrEqualThan, "2.2.4") acquirerStoreId: String?, @HandledThread callback: CallerCallback<Store>) = call(manager, acquirerStoreId, null, null, callback)

        @JvmStatic
        @Require(Privileges.CONFIG)
        fun call(manager: ConfigManager, @Require(Privileges.CONFIG_ADMIN, Privileges.CONFIG_ADMIN_REMOTE) @Compatibility(RenbezaApp.GreaterOrEqualThan, "2.2.4") acquirerStoreId: String?, @Require(Privileges.CONFIG_ADMIN, Privileges.CONFIG_ADMIN_REMOTE) @Compatibility(RenbezaApp.GreaterOrEqualThan, "2.2.4") storeId: Long?, @HandledThread callback: CallerCallback<Store>) = call(manager, acquirerStoreId, storeId, null, callback)

        /**
         * The overload itself declares only CONFIG, while each id parameter carries the admin
         * privilege annotations. requestFor's Boolean result is returned unchanged.
         */
        @JvmStatic
        @Require(Privileges.CONFIG)
        fun call(manager: ConfigManager, @Require(Privileges.CONFIG_ADMIN, Privileges.CONFIG_ADMIN_REMOTE) @Compatibility(RenbezaApp.GreaterOrEqualThan, "2.2.4")  acquirerStoreId: String? = null, @Require(Privileges.CONFIG_ADMIN, Privileges.CONFIG_ADMIN_REMOTE) @Compatibility(RenbezaApp.GreaterOrEqualThan, "2.2.4") storeId: Long? = null, requestCode: Long? = null, @HandledThread callback: CallerCallback<Store>): Boolean = manager.requestFor(object : GetStore, RequestHandlerOnRequest {

            override val acquirerStoreId = acquirerStoreId
            override val storeId = storeId

            override fun onSuccess(request: Request, store: Store) {
                // Success and failure each call the callback once, with the other slot null.
                callback(store, null)
            }

            override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                callback(null, failure)
            }

            // Forwarded only if the callback also implements RequestHandlerOnRequest.
            override fun onRequest(request: Request) {
                (callback as? RequestHandlerOnRequest)?.onRequest(request)
            }

            // acquirerStoreId wins when both ids are set: with acquirerStoreId "A1" and storeId 7,
            // only "acquirer-store-id: 'A1'" is described. With neither set, the detail is null.
            override fun toString() = ClientSupport.describeAction(this, "GetStore.call", requestCode, when {
                acquirerStoreId != null -> "acquirer-store-id: '$acquirerStoreId'"
                storeId != null -> "store-id: $storeId"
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
