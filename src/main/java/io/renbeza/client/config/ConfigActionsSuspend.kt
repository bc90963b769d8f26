/*
 * Suspending wrappers that send configuration, store and login requests and return their results
 * as ordinary values or as outcomes. Each `call` builds an anonymous action object (a
 * SuspendAction, or a ChunkedRequestCallback for list results) that implements the request
 * interface. It hands that object to runRequest, or to requestSuspendResume when request options
 * are needed, and returns the value produced. Each `callCatching` wraps the matching `call` and
 * turns any Throwable into a failure outcome. The ConfigureRenbeza and LoginRenbeza overloads
 * build on one another: a value-returning handler becomes a suspending handler, which becomes a
 * plain handler that launches it in the action's coroutine scope.
 */
package io.renbeza.client.config

import factory.ClientFactory.Companion.toFailure as failureOf

import requests.requestSuspendResume
import requests.runRequest

import app.dispatch2.ChunkedRequestCallback
import app.dispatch2.RequestCallback
import app.dispatch2.RequestDispatcher
import app.dispatch2.SuspendAction

import io.renbeza.client.Action
import io.renbeza.client.Capabilities
import io.renbeza.client.Client
import io.renbeza.client.outcomeOf
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Privileges
import io.renbeza.client.Request
import io.renbeza.client.RenbezaKey
import io.renbeza.client.RenbezaKeyType
import io.renbeza.client.RenbezaKeyTypes
import io.renbeza.client.Tier
import io.renbeza.client.domain.RenbezaCredentials
import io.renbeza.client.domain.Store
import io.renbeza.client.meta.Compatibility
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.meta.Outcome
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.RenbezaApp
import io.renbeza.client.RequestOptions

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Suspending form of the store handler. The overloads below launch it inside the action's
 * coroutine scope, and it must answer through the callback it is given.
 */
@Compatibility(note = "non-chunked List<Store>", operator = RenbezaApp.LessThan, outcome = Outcome.DEFAULT, version = "1.7.0")
@HandledThread
public typealias ConfigureRenbezaOnStoreSuspend = suspend (request: Request, stores: List<Store>, callback: ConfigureRenbezaOnStoreCallback) -> Unit

/**
 * Suspending form of the credentials handler. Its key is nullable, unlike the key that
 * LoginRenbeza.onCredentials receives in this file, which is non-null.
 */
@HandledThread
public typealias LoginRenbezaOnCredentialsSuspend = suspend (request: Request, state: LoginRenbeza.State, key: RenbezaKey?, callback: Action.Callback<RenbezaCredentials>) -> Unit

/**
 * Sends GetCapabilities as a SuspendAction<Capabilities> and returns whatever runRequest yields
 * for that action, with the optional timeout passed straight through.
 */
@Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "1.4.0")
@Require(privileges = [Privileges.CONFIG])
public suspend fun GetCapabilities.Caller.call(manager: ConfigManager, timeoutMillis: Long? = null): Capabilities = runRequest(manager, timeoutMillis, object : SuspendAction<Capabilities>(), GetCapabilities {
    // The three-argument failure hook drops the manager and forwards to this object's own
    // two-argument onFailure. Every action in this file does the same.
    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        onFailure(request, failure)
    }

    // toString delegates to stringify with a fixed label; this request has no parameters to add.
    override fun toString(): String = stringify("GetCapabilities.callAwait")
})

@Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "1.4.0")
@Require(privileges = [Privileges.CONFIG])
public suspend fun GetCapabilities.Caller.callCatching(client: Client, timeoutMillis: Long? = null) = try {
    // On success the value is wrapped with a null third argument. On failure, any Throwable from
    // call (or from reading configManager) goes through failureOf(e, null, null) into a failure
    // outcome of the same class.
    outcomeOf(Capabilities::class.java, call(client.configManager, timeoutMillis), null)
} catch (e: Throwable) {
    outcomeOf(Capabilities::class.java, failure = failureOf(e, null, null))
}

@Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "1.4.0")
@Require(privileges = [Privileges.CONFIG])
public suspend fun GetRuntime.Caller.call(manager: ConfigManager, timeoutMillis: Long? = null): List<*> = runRequest(manager, timeoutMillis, object : ChunkedRequestCallback<String>(), GetRuntime {
    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        onFailure(request, failure)
    }

    override fun toString(): String = stringify("GetRuntime.callAwait")
})

@Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "1.4.0")
@Require(privileges = [Privileges.CONFIG])
public suspend fun GetRuntime.Caller.callCatching(client: Client, timeoutMillis: Long? = null) = try {
    // The raw List class is the only class literal Kotlin gives for a list, so the outcome is
    // typed as an untyped List.
    outcomeOf(List::class.java, call(client.configManager, timeoutMillis), null)
} catch (e: Throwable) {
    outcomeOf(List::class.java, failure = failureOf(e, null, null))
}

@Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "1.5.0")
@Require(privileges = [Privileges.LOGIN, Privileges.CONFIG])
public suspend fun GetRenbezaKey.Caller.call(manager: ConfigManager, type: RenbezaKeyType = RenbezaKeyTypes.PASSWORD, timeoutMillis: Long? = null): RenbezaKey = runRequest(manager, timeoutMillis, object : SuspendAction<RenbezaKey>(), GetRenbezaKey {
    // Exposes the caller's key type to the request. If none is given it defaults to
    // RenbezaKeyTypes.PASSWORD.
    override val type: RenbezaKeyType = type

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        onFailure(request, failure)
    }

    // The key type is added to the label, so two calls that differ only by type print differently.
    override fun toString(): String = stringify("GetRenbezaKey.callAwait", "type: $type")
})

@Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "1.5.0")
@Require(privileges = [Privileges.LOGIN, Privileges.CONFIG])
public suspend fun GetRenbezaKey.Caller.callCatching(client: Client, type: RenbezaKeyType = RenbezaKeyTypes.PASSWORD, timeoutMillis: Long? = null) = try {
    outcomeOf(RenbezaKey::class.java, call(client.configManager, type, timeoutMillis), null)
} catch (e: Throwable) {
    outcomeOf(RenbezaKey::class.java, failure = failureOf(e, null, null))
}

@Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "1.5.0")
@Require(privileges = [Privileges.CONFIG_ADMIN])
public suspend fun ConfigureRenbeza.Caller.call(manager: ConfigManager, @Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "2.2.4") acquirerStoreId: String? = null, timeoutMillis: Long? = null, onStore: ConfigureRenbezaOnStore): Store? = runRequest(manager, timeoutMillis, object : SuspendAction<Store>(), ConfigureRenbeza {
    // The acquirer store id is exposed as the request's query. A null id means no query is sent.
    override val query: String? = acquirerStoreId

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        onFailure(request, failure)
    }

    // Passes the request, the offered stores and the callback to the caller's handler unchanged.
    // The result of runRequest depends on what that handler answers.
    override fun onStore(request: Request, stores: List<Store>, callback: ConfigureRenbezaOnStoreCallback) {
        onStore.onStore(request, stores, callback)
    }

    // The query is added to the label only when it is non-null. For example, an id of "A1" gives
    // query: 'A1', and null gives just the label.
    override fun toString(): String = stringify("ConfigureRenbeza.callAwait", query?.let { "query: '$it'" })
})

@Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "1.5.0")
@Require(privileges = [Privileges.CONFIG_ADMIN])
public suspend fun ConfigureRenbeza.Caller.callCatching(client: Client, timeoutMillis: Long? = null, onStore: ConfigureRenbezaOnStore) = try {
    // Named arguments pick the overload taking a plain ConfigureRenbezaOnStore, with
    // acquirerStoreId left null.
    outcomeOf(Store::class.java, call(client.configManager, timeoutMillis = timeoutMillis, onStore = onStore), null)
} catch (e: Throwable) {
    outcomeOf(Store::class.java, failure = failureOf(e, null, null))
}

/**
 * This overload needs no handler: whatever stores are offered, it answers with the given acquirer
 * store id. It does not override query.
 */
@Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "2.2.4")
@Require(privileges = [Privileges.CONFIG_ADMIN])
public suspend fun ConfigureRenbeza.Caller.call(manager: ConfigManager, acquirerStoreId: String?, timeoutMillis: Long? = null): Store? = runRequest(manager, timeoutMillis, object : SuspendAction<Store>(), ConfigureRenbeza {
    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        onFailure(request, failure)
    }

    override fun onStore(request: Request, stores: List<Store>, callback: ConfigureRenbezaOnStoreCallback) {
        // Answers with the id string itself rather than a Store, and the offered list is not
        // consulted.
        callback.invoke(request, acquirerStoreId)
    }

    // The id is always printed, including as 'null' when it is absent.
    override fun toString(): String = stringify("ConfigureRenbeza.callAwait", "acquirer-store-id: '$acquirerStoreId'")
})

@Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "2.2.4")
@Require(privileges = [Privileges.CONFIG_ADMIN])
public suspend fun ConfigureRenbeza.Caller.callCatching(client: Client, acquirerStoreId: String?, timeoutMillis: Long? = null) = try {
    // The positional arguments match the overload above, because there is no handler argument.
    outcomeOf(Store::class.java, call(client.configManager, acquirerStoreId, timeoutMillis), null)
} catch (e: Throwable) {
    outcomeOf(Store::class.java, failure = failureOf(e, null, null))
}

/**
 * Configures one known store. The given store is wrapped in a plain handler that answers with it
 * whatever is offered, and that handler is passed to the handler-taking overload with
 * acquirerStoreId left null.
 */
@Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "1.5.0")
@Require(privileges = [Privileges.CONFIG_ADMIN])
public suspend fun ConfigureRenbeza.Caller.call(manager: ConfigManager, store: Store, timeoutMillis: Long? = null): Store? = call(manager, timeoutMillis = timeoutMillis, onStore = ConfigureRenbezaOnStore { request, _, callback ->
    callback.invoke(request, store)
})

@Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "1.5.0")
@Require(privileges = [Privileges.CONFIG_ADMIN])
public suspend fun ConfigureRenbeza.Caller.callCatching(client: Client, store: Store, timeoutMillis: Long? = null) = try {
    // Positional (client, store, timeout) arguments match the fixed-store overload above, because
    // the second argument is a Store.
    outcomeOf(Store::class.java, call(client.configManager, store, timeoutMillis), null)
} catch (e: Throwable) {
    outcomeOf(Store::class.java, failure = failureOf(e, null, null))
}

/**
 * Adapts a suspending store handler to the plain handler that the base overload expects. The plain
 * handler returns at once, and the suspending one runs later in the action's coroutine scope.
 */
@Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "1.5.0")
@Require(privileges = [Privileges.CONFIG_ADMIN])
public suspend fun ConfigureRenbeza.Caller.call(manager: ConfigManager, @Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "2.2.4") acquirerStoreId: String? = null, timeoutMillis: Long? = null, onStore: ConfigureRenbezaOnStoreSuspend): Store? = call(manager, acquirerStoreId, timeoutMillis, ConfigureRenbezaOnStore { request, stores, callback ->
    val action = request.action as SuspendAction
    // The callback is cast so that sendFailure can be reached when the scope is gone. Any other
    // callback type would throw ClassCastException here.
    val requestCallback = callback as RequestCallback<*>
    // The suspending handler runs in the action's coroutine scope while that scope is alive
    if (action.alive) {
        // The context is taken from the action's scope. Only when it is non-null is the handler
        // launched.
        val context = action.scope?.coroutineContext
        if (context != null) {
            // CoroutineScope(context) reuses the action's context, including its Job if it has
            // one, so the launched handler becomes a child of that Job and is cancelled with it.
            CoroutineScope(context).launch {
                onStore(request, stores, callback)
            }
        }
    } else {
        // With the action no longer alive, the request is failed locally with code 330 instead of
        // running the handler.
        requestCallback.sendFailure(request, 330, "scope not alive", Tier.LOCAL)
    }
})

@Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "1.5.0")
@Require(privileges = [Privileges.CONFIG_ADMIN])
public suspend fun ConfigureRenbeza.Caller.callCatching(client: Client, timeoutMillis: Long? = null, onStore: ConfigureRenbezaOnStoreSuspend) = try {
    // Naming onStore, with a ConfigureRenbezaOnStoreSuspend value, selects the suspending overload
    // with acquirerStoreId null.
    outcomeOf(Store::class.java, call(client.configManager, timeoutMillis = timeoutMillis, onStore = onStore), null)
} catch (e: Throwable) {
    outcomeOf(Store::class.java, failure = failureOf(e, null, null))
}

/** As above with a selector that returns the store to configure; no store selected fails the request with 2400. */
@Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "1.5.0")
@Require(privileges = [Privileges.CONFIG_ADMIN])
public suspend fun ConfigureRenbeza.Caller.call(manager: ConfigManager, @Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "2.2.4") acquirerStoreId: String? = null, timeoutMillis: Long? = null, onStore: suspend (request: Request, stores: List<Store>) -> Store?): Store? {
    // Turns a selector that returns a Store? into a suspending handler. A non-null store answers
    // the callback, and null fails the request locally with code 2400.
    val select: ConfigureRenbezaOnStoreSuspend = { request, stores, callback ->
        val store = onStore(request, stores)
        if (store != null) callback.invoke(request, store)
        else (callback as RequestCallback<*>).sendFailure(request, 2400, "no store selected", Tier.LOCAL)
    }
    // The explicit ConfigureRenbezaOnStoreSuspend type on select types the lambda's parameters and
    // also picks the suspending overload here.
    return call(manager, acquirerStoreId, timeoutMillis, select)
}

@Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "1.5.0")
@Require(privileges = [Privileges.CONFIG_ADMIN])
public suspend fun ConfigureRenbeza.Caller.callCatching(client: Client, timeoutMillis: Long? = null, onStore: suspend (request: Request, stores: List<Store>) -> Store?) = try {
    // The onStore argument is a two-parameter suspending selector, which matches only the selector
    // overload.
    outcomeOf(Store::class.java, call(client.configManager, timeoutMillis = timeoutMillis, onStore = onStore), null)
} catch (e: Throwable) {
    outcomeOf(Store::class.java, failure = failureOf(e, null, null))
}

@Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "1.5.0")
@Require(privileges = [Privileges.CONFIG_ADMIN, Privileges.CONFIG_ADMIN_REMOTE])
public suspend fun GetStores.Caller.call(manager: ConfigManager, @Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "2.2.4") query: String? = null, @Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "2.2.4") linked: Boolean? = null, timeoutMillis: Long? = null): List<Store> = runRequest(manager, timeoutMillis, object : ChunkedRequestCallback<Store>(), GetStores {
    // The caller's query is passed as is; null means no query filter.
    override val query: String? = query

    // Nullable Boolean, so null (unset) stays distinct from false.
    override val linked: Boolean? = linked

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        onFailure(request, failure)
    }

    // Only one filter is shown: query wins when set, otherwise linked. For example, query "x" with
    // linked true prints query: 'x', and both null prints just the label.
    override fun toString(): String = stringify("GetStores.callAwait", query?.let { "query: '$it'" } ?: linked?.let { "linked: $it" })
})

@Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "1.5.0")
@Require(privileges = [Privileges.CONFIG_ADMIN, Privileges.CONFIG_ADMIN_REMOTE])
public suspend fun GetStores.Caller.callCatching(client: Client, @Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "2.2.4") query: String? = null, @Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "2.2.4") linked: Boolean? = null, timeoutMillis: Long? = null) = try {
    // Passes the query and linked filters positionally in declared order, then the timeout.
    outcomeOf(List::class.java, call(client.configManager, query, linked, timeoutMillis), null)
} catch (e: Throwable) {
    outcomeOf(List::class.java, failure = failureOf(e, null, null))
}

@Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "1.4.0")
@Require(privileges = [Privileges.CONFIG, Privileges.CONFIG_ADMIN, Privileges.CONFIG_ADMIN_REMOTE])
public suspend fun GetStore.Caller.call(manager: ConfigManager, @Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "2.2.4") @Require(privileges = [Privileges.CONFIG_ADMIN, Privileges.CONFIG_ADMIN_REMOTE]) acquirerStoreId: String? = null, @Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "2.2.4") @Require(privileges = [Privileges.CONFIG_ADMIN, Privileges.CONFIG_ADMIN_REMOTE]) storeId: Long? = null, timeoutMillis: Long? = null): Store = runRequest(manager, timeoutMillis, object : SuspendAction<Store>(), GetStore {
    // Passed unchanged; null means this identifier is not used.
    override val acquirerStoreId: String? = acquirerStoreId

    // Passed unchanged; null means this identifier is not used.
    override val storeId: Long? = storeId

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        onFailure(request, failure)
    }

    // The acquirer id wins in the label. For example, acquirerStoreId "A1" with storeId 7 prints
    // acquirer-store-id: 'A1', and only storeId 7 prints store-id: 7.
    override fun toString(): String = stringify("GetStore.callAwait", acquirerStoreId?.let { "acquirer-store-id: ${"'$it'"}" } ?: storeId?.let { "store-id: $it" })
})

@Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "1.4.0")
@Require(privileges = [Privileges.CONFIG, Privileges.CONFIG_ADMIN, Privileges.CONFIG_ADMIN_REMOTE])
public suspend fun GetStore.Caller.callCatching(client: Client, @Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "2.2.4") @Require(privileges = [Privileges.CONFIG_ADMIN, Privileges.CONFIG_ADMIN_REMOTE]) acquirerStoreId: String? = null, @Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "2.2.4") @Require(privileges = [Privileges.CONFIG_ADMIN, Privileges.CONFIG_ADMIN_REMOTE]) storeId: Long? = null, timeoutMillis: Long? = null) = try {
    // Forwards both optional identifiers in order, so either or both may be null.
    outcomeOf(Store::class.java, call(client.configManager, acquirerStoreId, storeId, timeoutMillis), null)
} catch (e: Throwable) {
    outcomeOf(Store::class.java, failure = failureOf(e, null, null))
}

@Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "1.8.0")
@Require(privileges = [Privileges.CONFIG_ADMIN_REMOTE])
public suspend fun ConfigureAtRenbeza.Caller.call(manager: ConfigManager, locale: Locale? = null, timeoutMillis: Long? = null): Store? = requestSuspendResume(manager as RequestDispatcher<*>, object : SuspendAction<Store>(), ConfigureAtRenbeza {
    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        onFailure(request, failure)
    }

    override fun toString(): String = stringify("ConfigureAtRenbeza.callAwait")
}, timeoutMillis) { _, requestOptions ->
    locale?.let {
        // Only a non-null locale sets appLocale. With null, the options are left as they were.
        requestOptions.appLocale = locale
    }
}

@Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "1.8.0")
@Require(privileges = [Privileges.CONFIG_ADMIN_REMOTE])
public suspend fun ConfigureAtRenbeza.Caller.callCatching(client: Client, locale: Locale? = null, timeoutMillis: Long? = null) = try {
    // Passes the locale and timeout through, and wraps the returned Store? (null included) as the
    // outcome value.
    outcomeOf(Store::class.java, call(client.configManager, locale, timeoutMillis), null)
} catch (e: Throwable) {
    outcomeOf(Store::class.java, failure = failureOf(e, null, null))
}

@Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "1.8.0")
@Require(privileges = [Privileges.LOGIN])
public suspend fun LoginAtRenbeza.Caller.call(manager: ConfigManager, force: Boolean = false, locale: Locale? = null, timeoutMillis: Long? = null): Boolean = requestSuspendResume(manager as RequestDispatcher<*>, object : SuspendAction<Boolean>(), LoginAtRenbeza {
    // Exposes the caller's force flag, false by default.
    override val force: Boolean = force

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        onFailure(request, failure)
    }

    // force is always printed, so forced and normal logins show different labels.
    override fun toString(): String = stringify("LoginAtRenbeza.callAwait", "force: $force")
}, timeoutMillis) { _, requestOptions ->
    locale?.let {
        // A null locale leaves appLocale untouched.
        requestOptions.appLocale = locale
    }
}

@Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "1.8.0")
@Require(privileges = [Privileges.LOGIN])
public suspend fun LoginAtRenbeza.Caller.callCatching(client: Client, force: Boolean = false, locale: Locale? = null, timeoutMillis: Long? = null) = try {
    // javaObjectType gives the boxed java.lang.Boolean class rather than primitive boolean, to
    // match the boxed value passed in.
    outcomeOf(Boolean::class.javaObjectType, call(client.configManager, force, locale, timeoutMillis), null)
} catch (e: Throwable) {
    outcomeOf(Boolean::class.javaObjectType, failure = failureOf(e, null, null))
}

@Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "1.4.0")
@Require(privileges = [Privileges.LOGIN, Privileges.CONFIG])
public suspend fun LaunchRenbeza.Caller.call(manager: ConfigManager, locale: Locale? = null, timeoutMillis: Long? = null): Boolean = requestSuspendResume(manager as RequestDispatcher<*>, object : SuspendAction<Boolean>(), LaunchRenbeza {
    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        onFailure(request, failure)
    }

    override fun toString(): String = stringify("LaunchRenbeza.callAwait")
}, timeoutMillis) { _, requestOptions ->
    locale?.let {
        // Locale handling here is the same as in the two calls above.
        requestOptions.appLocale = locale
    }
}

@Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "1.4.0")
@Require(privileges = [Privileges.LOGIN, Privileges.CONFIG])
public suspend fun LaunchRenbeza.Caller.callCatching(client: Client, locale: Locale? = null, timeoutMillis: Long? = null) = try {
    // Uses the boxed Boolean class for the outcome, as the other Boolean-returning calls do.
    outcomeOf(Boolean::class.javaObjectType, call(client.configManager, locale, timeoutMillis), null)
} catch (e: Throwable) {
    outcomeOf(Boolean::class.javaObjectType, failure = failureOf(e, null, null))
}

@Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "1.5.0")
@Require(privileges = [Privileges.LOGIN])
public suspend fun LoginRenbeza.Caller.call(manager: ConfigManager, force: Boolean = false, timeoutMillis: Long? = null, onCredentials: LoginRenbezaOnCredentials): Boolean = runRequest(manager, timeoutMillis, object : SuspendAction<Boolean>(), LoginRenbeza {
    // Exposes the caller's force flag unchanged.
    override val force: Boolean = force

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        onFailure(request, failure)
    }

    // In this interface method the key is non-null, unlike in the suspending handler type.
    override fun onCredentials(request: Request, state: LoginRenbeza.State, key: RenbezaKey, callback: Action.Callback<RenbezaCredentials>) {
        // Forwards every prompt unchanged to the caller's handler.
        onCredentials.onCredentials(request, state, key, callback)
    }

    override fun toString(): String = stringify("LoginRenbeza.callAwait", "force: $force")
})

@Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "1.5.0")
@Require(privileges = [Privileges.LOGIN])
public suspend fun LoginRenbeza.Caller.callCatching(client: Client, force: Boolean = false, timeoutMillis: Long? = null, onCredentials: LoginRenbezaOnCredentials) = try {
    // Arguments are positional: force, timeout, then the handler.
    outcomeOf(Boolean::class.javaObjectType, call(client.configManager, force, timeoutMillis, onCredentials), null)
} catch (e: Throwable) {
    outcomeOf(Boolean::class.javaObjectType, failure = failureOf(e, null, null))
}

@Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "1.5.0")
@Require(privileges = [Privileges.LOGIN])
public suspend fun LoginRenbeza.Caller.call(manager: ConfigManager, credentials: RenbezaCredentials, force: Boolean = false, timeoutMillis: Long? = null): Boolean = runRequest(manager, timeoutMillis, object : SuspendAction<Boolean>(), LoginRenbeza {
    // Login is forced when the caller asks or when the credentials carry a non-empty unlock token.
    // For example, force false with token null gives false, with an empty token gives false, and
    // with a non-empty token gives true.
    override val force: Boolean = force || credentials.unlockToken?.let { it.isNotEmpty() } ?: false

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        onFailure(request, failure)
    }

    override fun onCredentials(request: Request, state: LoginRenbeza.State, key: RenbezaKey, callback: Action.Callback<RenbezaCredentials>) {
        // Only the ENTER_CREDENTIALS state is answered, with the fixed credentials. Every other
        // state fails the request instead of resending the same credentials.
        when (state) {
            LoginRenbeza.State.ENTER_CREDENTIALS -> callback.invoke(request, credentials)
            else -> callback.fail(request, when (state) {
                // Error codes are chosen by state: INVALID_CREDENTIALS gives 2000, INCOMPLETE
                // gives 2200, and any other state gives 2100. The state itself is passed along
                // with the code.
                LoginRenbeza.State.INVALID_CREDENTIALS -> 2000
                LoginRenbeza.State.INCOMPLETE -> 2200
                else                   -> 2100
            }, state)
        }
    }

    // The label shows whether an unlock token is present, never its value.
    override fun toString(): String = stringify("LoginRenbeza.callAwait", "force: $force; unlock-token: ${credentials.unlockToken != null}")
})

/**
 * This overload takes a Client, calls the credentials overload, and returns an outcome instead of
 * a Boolean. Any Throwable becomes a failure outcome.
 */
@Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "1.5.0")
@Require(privileges = [Privileges.LOGIN])
public suspend fun LoginRenbeza.Caller.call(client: Client, credentials: RenbezaCredentials, force: Boolean = false, timeoutMillis: Long? = null) = try {
    // The positional credentials argument selects the fixed-credentials overload.
    outcomeOf(Boolean::class.javaObjectType, call(client.configManager, credentials, force, timeoutMillis), null)
} catch (e: Throwable) {
    outcomeOf(Boolean::class.javaObjectType, failure = failureOf(e, null, null))
}

/**
 * Adapts a suspending credentials handler to the plain handler. That handler returns at once and
 * launches the suspending one in the action's scope.
 */
@Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "1.5.0")
@Require(privileges = [Privileges.LOGIN])
public suspend fun LoginRenbeza.Caller.call(manager: ConfigManager, force: Boolean = false, timeoutMillis: Long? = null, onCredentials: LoginRenbezaOnCredentialsSuspend): Boolean = call(manager, force, timeoutMillis, LoginRenbezaOnCredentials { request, state, key, callback ->
    val action = request.action as SuspendAction
    // The cast gives access to sendFailure. Any other callback type would throw
    // ClassCastException.
    val requestCallback = callback as RequestCallback<*>
    // The suspending handler runs in the action's coroutine scope while that scope is alive
    if (action.alive) {
        // The handler is launched only when the action's scope, and so its context, is non-null.
        val context = action.scope?.coroutineContext
        if (context != null) {
            // Runs as a child of the action's Job when its context has one, so it is cancelled
            // along with the action.
            CoroutineScope(context).launch {
                onCredentials(request, state, key, callback)
            }
        }
    } else {
        // With the action no longer alive, the login fails locally with code 330 and the handler
        // is never run.
        requestCallback.sendFailure(request, 330, "scope not alive", Tier.LOCAL)
    }
})

@Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "1.5.0")
@Require(privileges = [Privileges.LOGIN])
public suspend fun LoginRenbeza.Caller.callCatching(client: Client, force: Boolean = false, timeoutMillis: Long? = null, onCredentials: LoginRenbezaOnCredentialsSuspend) = try {
    // The onCredentials argument has the LoginRenbezaOnCredentialsSuspend type, which selects the
    // suspending overload.
    outcomeOf(Boolean::class.javaObjectType, call(client.configManager, force, timeoutMillis, onCredentials), null)
} catch (e: Throwable) {
    outcomeOf(Boolean::class.javaObjectType, failure = failureOf(e, null, null))
}

/** As above with a handler that returns the credentials for the state asked; they answer the prompt. */
@Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "1.5.0")
@Require(privileges = [Privileges.LOGIN])
public suspend fun LoginRenbeza.Caller.call(manager: ConfigManager, force: Boolean = false, timeoutMillis: Long? = null, onLogin: suspend (request: Request, state: LoginRenbeza.State, key: RenbezaKey?) -> RenbezaCredentials): Boolean {
    // Every prompt state, including the ones that the fixed-credentials overload rejects with a
    // code, is answered with whatever onLogin returns. The key passed to onLogin may be null.
    val answer: LoginRenbezaOnCredentialsSuspend = { request, state, key, callback -> callback.invoke(request, onLogin(request, state, key)) }
    // The declared LoginRenbezaOnCredentialsSuspend type of answer routes this call to the
    // suspending overload.
    return call(manager, force, timeoutMillis, answer)
}

@Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "1.5.0")
@Require(privileges = [Privileges.LOGIN])
public suspend fun LoginRenbeza.Caller.callCatching(client: Client, force: Boolean = false, timeoutMillis: Long? = null, onLogin: suspend (request: Request, state: LoginRenbeza.State, key: RenbezaKey?) -> RenbezaCredentials) = try {
    // The onLogin name is needed here: it picks the three-parameter handler overload over the
    // four-parameter suspending one.
    outcomeOf(Boolean::class.javaObjectType, call(client.configManager, force, timeoutMillis, onLogin = onLogin), null)
} catch (e: Throwable) {
    outcomeOf(Boolean::class.javaObjectType, failure = failureOf(e, null, null))
}

/** What the options handler of [ConfigureAtRenbeza.Caller.call] does: a locale becomes the app locale. */
public fun applyRequestLocale(locale: Locale?, request: Request, options: RequestOptions) {
    // With a null locale, appLocale keeps whatever value it already had.
    locale?.let { options.appLocale = locale }
}

/** What the options handler of [LoginAtRenbeza.Caller.call] does: a locale becomes the app locale. */
public fun applyLocaleOptions(locale: Locale?, request: Request, options: RequestOptions) {
    // Same rule: only a non-null locale is written.
    locale?.let { options.appLocale = locale }
}

/** What the options handler of [LaunchRenbeza.Caller.call] does: a locale becomes the app locale. */
public fun applyAppLocale(locale: Locale?, request: Request, options: RequestOptions) {
    // Same rule: only a non-null locale is written.
    locale?.let { options.appLocale = locale }
}

/** What the store handler made for a given store does: that store is chosen, whatever is offered. */
public fun invokeFirstStore(store: Store, request: Request, stores: List<Store>, callback: ConfigureRenbezaOnStoreCallback) {
    // Answers with the fixed store; the offered list plays no part.
    callback.invoke(request, store)
}

/** What the store handler made for a selector does: the selector chooses. */
public fun invokeStoreSelector(selector: (Request, List<Store>, ConfigureRenbezaOnStoreCallback) -> Unit, request: Request, stores: List<Store>, callback: ConfigureRenbezaOnStoreCallback) {
    // The selector is handed the callback itself, so it decides when and how the request is
    // answered or failed.
    selector(request, stores, callback)
}
