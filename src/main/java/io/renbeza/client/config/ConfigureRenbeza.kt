/*
 * Sets the store of the Renbeza installation through a config action, with a companion offering
 * three call overloads that each wrap an anonymous AwaitableAction into a request via
 * ClientSupport.requestFrom. The overloads differ only in how the store is chosen: by an acquirer
 * store ID, by a caller-supplied ConfigureRenbezaOnStore handler with an optional query, or by a
 * Store given up front. Every overload sends success to the single CallerCallback as (result,
 * null) and failure as (null, failure). It forwards the request hook only when that callback also
 * implements RequestHandlerOnRequest. Only the Store overload changes request options before
 * forwarding.
 */
package io.renbeza.client.config

import app.dispatch2.AwaitableAction
import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.supportedAction
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Privileges
import io.renbeza.client.ProcessingAction
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.domain.Store
import io.renbeza.client.meta.Compatibility
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.meta.Outcome
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.RenbezaApp
import client.internal.ClientSupport

/**
 Config action that configures the Renbeza installation with a store.
 */
@Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "1.5.0")
@Require(Privileges.CONFIG_ADMIN)
interface ConfigureRenbeza : ConfigAction<Store>, ProcessingAction<Store>, ConfigureRenbezaOnStore {

    /**
     Optional query used as part of the configuration process.
     */
    @Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "2.2.4")
    val query: String?
        get() = null

    /**
     Called when one or more stores are to be delivered.
     */
    @HandledThread
    @Compatibility(
        operator = RenbezaApp.LessThan, version = "1.7.0", note = "non-chunked List<Store>", outcome = Outcome.DEFAULT
    )
    /**
     * Before Renbeza 1.7.0 the stores arrive as one non-chunked list, so a handler must not rely
     * on how the stores are split across calls.
     */
    override fun onStore(request: Request, stores: List<Store>, callback: ConfigureRenbezaOnStoreCallback)

    /**
     Caller for `ConfigureRenbeza` request actions.
     */
    @Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "1.5.0")
    companion object Caller : Action.Caller {

        /**
         Creates a new request configuring Renbeza with the store matching the given acquirer store ID.
         */
        @JvmStatic
        @JvmOverloads
        @Require(Privileges.CONFIG_ADMIN)
        @Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "2.2.4")
        fun call(
            manager: ConfigManager,
            acquirerStoreId: String,
            processRequests: Boolean? = true,
            requestTimeoutMillis: Long? = null,
            @HandledThread callback: CallerCallback<Store>
        ): Request =
            ClientSupport.requestFrom(
                manager,
                requestTimeoutMillis,
                processRequests,
                object : AwaitableAction(), ConfigureRenbeza, RequestHandlerOnRequest {

                    // Set once from the argument, replacing the interface default of null, so
                    // requests from this overload always carry a query.
                    override val query: String? = acquirerStoreId

                    // The description adds the ID as detail, so an ID of abc gives
                    // acquirer-store-id: 'abc' next to the method name and timeout.
                    override fun toString() =
                        ClientSupport.describeAction(
                            this,
                            "ConfigureRenbeza.call",
                            requestTimeoutMillis,
                            "acquirer-store-id: '$acquirerStoreId'"
                        )

                    // The first callback argument is non-null only here, which lets a caller tell
                    // success from failure by which argument is null.
                    override fun onSuccess(request: Request, result: Store) =
                        callback.invoke(result, null)

                    // The failure handling inherited from AwaitableAction runs first, and only
                    // after it does the caller's callback see the failure.
                    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                        super<AwaitableAction>.onFailure(manager, request, failure)
                        // The result slot is null, so a callback that reads the result without
                        // checking failure gets null.
                        callback.invoke(null, failure)
                    }

                    // The delivered store list is never read, so the answer does not depend on how
                    // many stores arrive or how they are split across calls.
                    override fun onStore(request: Request, stores: List<Store>, callback: ConfigureRenbezaOnStoreCallback) {
                        // The store callback is answered with the acquirer store ID passed to
                        // call, not with one of the delivered stores.
                        callback.invoke(request, acquirerStoreId) }

                    // When the callback does not implement RequestHandlerOnRequest, the ?. call
                    // yields null and the elvis turns that into Unit, so nothing is forwarded.
                    override fun onRequest(request: Request) =
                        (callback as? RequestHandlerOnRequest)?.onRequest(request) ?: Unit
                }
            )

        /**
         Creates a new request that lets the given handler choose the store among those matching the optional query.
         */
        @JvmStatic
        @JvmOverloads
        @Require(Privileges.CONFIG_ADMIN)
        fun call(
            manager: ConfigManager,
            store: ConfigureRenbezaOnStore,
            @Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "2.2.4") storeQuery: String? = null,
            processRequests: Boolean? = true,
            requestTimeoutMillis: Long? = null,
            @HandledThread callback: CallerCallback<Store>
        ): Request =
            ClientSupport.requestFrom(
                manager,
                requestTimeoutMillis,
                processRequests,
                object : AwaitableAction(),
                    ConfigureRenbeza,
                    RequestHandlerOnRequest {

                    // This may be null, because storeQuery defaults to null, and in that case the
                    // interface's null query is kept.
                    override val query: String? = storeQuery

                    // With no query the detail argument is null, so the description holds only the
                    // method name and timeout.
                    override fun toString() =
                        ClientSupport.describeAction(
                            this,
                            "ConfigureRenbeza.call",
                            requestTimeoutMillis,
                            if (query != null) "query: '$storeQuery'" else null
                        )

                    // Success is routed the same way as in the acquirer-ID overload.
                    override fun onSuccess(request: Request, result: Store) =
                        callback.invoke(result, null)

                    // Failures are routed the same way as in the acquirer-ID overload, with the
                    // inherited handling first.
                    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                        super<AwaitableAction>.onFailure(manager, request, failure)
                        callback.invoke(null, failure)
                    }

                    // The choice of store is left to the caller's handler, which receives the
                    // delivered list and the store callback unchanged and decides what to answer.
                    override fun onStore(request: Request, stores: List<Store>, callback: ConfigureRenbezaOnStoreCallback) =
                        store.onStore(request, stores, callback)

                    // The hook is forwarded only when the callback implements
                    // RequestHandlerOnRequest, as in the other overloads.
                    override fun onRequest(request: Request) =
                        (callback as? RequestHandlerOnRequest)?.onRequest(request) ?: Unit
                }
            )


        /**
         Creates a new request configuring Renbeza with the given store.
         */
        @JvmStatic
        @JvmOverloads
        @Require(Privileges.CONFIG_ADMIN)
        fun call(
            manager: ConfigManager,
            store: Store,
            processRequests: Boolean? = true,
            requestTimeoutMillis: Long? = null,
            @HandledThread callback: CallerCallback<Store>
        ): Request =
            ClientSupport.requestFrom(
                manager,
                requestTimeoutMillis,
                processRequests,
                object : AwaitableAction(),
                    ConfigureRenbeza,
                    RequestHandlerOnRequest {

                    // This is read from the Store once, when the object is built, and later query
                    // reads return this captured value.
                    private val acquirerStoreId = store.acquirerStoreId

                    // The detail embeds the Store through its own string form.
                    override fun toString() =
                        ClientSupport.describeAction(
                            this,
                            "ConfigureRenbeza.call",
                            requestTimeoutMillis,
                            "store: $store"
                        )

                    // A getter over the captured ID, so the query always matches the store given
                    // to call.
                    override val query get() = acquirerStoreId

                    // Success is routed the same way as in the other overloads.
                    override fun onSuccess(request: Request, result: Store) =
                        callback.invoke(result, null)

                    // Failures are routed the same way as in the other overloads.
                    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                        super<AwaitableAction>.onFailure(manager, request, failure)
                        callback.invoke(null, failure)
                    }

                    // The delivered list is ignored and the Store passed to call is answered
                    // directly.
                    override fun onStore(request: Request, stores: List<Store>, callback: ConfigureRenbezaOnStoreCallback) {
                        callback.invoke(request, store) }

                    // This is the only overload whose hook changes the request before passing it
                    // on to the caller.
                    override fun onRequest(request: Request) {
                        // Requests not fully supported are downgraded to partial compatibility
                        if (request.supportedAction() != ClientCompatibility.FULL)
                            // This runs before the caller's hook, so that hook already sees
                            // PARTIAL, while a request reported as FULL keeps its options
                            // unchanged.
                            request.options.compatibility = ClientCompatibility.PARTIAL

                        (callback as? RequestHandlerOnRequest)?.onRequest(request)
                    }
                }
            )
    }
}
