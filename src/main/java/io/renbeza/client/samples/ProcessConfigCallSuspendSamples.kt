/*
 * Runs each Renbeza process (launch, login, login-at, configure, configure-at and an unlocking
 * login) from a coroutine in two styles. `call` returns the result and throws FailureException.
 * `callCatching` returns a pair that is destructured into result and failure. Every sample takes
 * its logger from client.log and runs one call. It then reads
 * client.clientManager.capabilities?.descriptor after that call, so the logged descriptor reflects
 * the state after the process. On failure it returns null or false. The samples share no state
 * beyond the Client passed in, and none of them depends on another having run first.
 */
package io.renbeza.client.samples

import io.renbeza.client.Client
import io.renbeza.client.FailureException
import io.renbeza.client.component1
import io.renbeza.client.component2
import io.renbeza.client.config.ConfigureAtRenbeza
import io.renbeza.client.config.ConfigureRenbeza
import io.renbeza.client.config.LaunchRenbeza
import io.renbeza.client.config.LoginAtRenbeza
import io.renbeza.client.config.LoginRenbeza
import io.renbeza.client.config.call
import io.renbeza.client.config.callCatching
import io.renbeza.client.domain.RenbezaCredentials
import io.renbeza.client.domain.Store
import io.renbeza.client.domain.plus
import java.util.Locale

/**
 * Coroutine-based process configuration call examples for
 * [LaunchRenbeza], [LoginRenbeza], [LoginAtRenbeza], [ConfigureRenbeza] and [ConfigureAtRenbeza].
 */
object ProcessConfigCallSuspendSamples {

    /**
     * Returns false both when the launch call reports false and when it throws FailureException,
     * so a caller cannot tell a refused launch from a failed request.
     */
    suspend fun launchRenbezaSample(
        client: Client,
        locale: Locale? = null,
    ): Boolean {
        val logger = client.log
        // Captured before the call and compared with `now` afterwards, so the log shows whether
        // the resumed flag changed across the launch.
        val was = if (client.clientManager.resumed) "resumed" else "in background"
        return try {
            val launched = LaunchRenbeza.call(client.configManager, locale, 1001L)
            val descriptor = client.clientManager.capabilities?.descriptor
            val now = if (client.clientManager.resumed) "resumed" else "in background"
            if (launched) {
                logger("Launched Renbeza app, pos app %s (was %s): %s", now, was, descriptor)
            } else {
                logger("Could not launch Renbeza app, pos app %s (was %s): %s", now, was, descriptor)
            }
            launched
        } catch (failure: FailureException) {
            // The exception wraps a failure object, and its request id is what gets logged here.
            logger(failure, "Could not process launch: %s", failure.failure.requestId)
            false
        }
    }

    suspend fun launchRenbezaOutcomeSample(
        client: Client,
        locale: Locale? = null,
    ): Boolean {
        val logger = client.log
        val was = if (client.clientManager.resumed) "resumed" else "in background"
        // Unlike `call`, callCatching receives the whole client rather than its configManager.
        // `launched` is nullable, and a thrown failure is returned in `failure` instead of
        // propagating.
        val (launched, failure) = LaunchRenbeza.callCatching(client, locale, 1001L)
        val descriptor = client.clientManager.capabilities?.descriptor
        val now = if (client.clientManager.resumed) "resumed" else "in background"
        // Compared with true because `launched` is Boolean?, so null and false both reach the else
        // branch. There failure?.error may be null when the call returned false without a failure.
        if (launched == true) {
            logger("Launched Renbeza app, pos app %s (was %s): %s", now, was, descriptor)
        } else {
            logger(failure?.error, "Could not launch Renbeza app, pos app %s (was %s): %s", now, was, descriptor)
        }
        // A null result, as on failure, is reported as false.
        return launched ?: false
    }

    /**
     * Three-valued result, as the log messages treat it: true when a login happened, false when
     * already logged in, null when the call threw FailureException.
     */
    suspend fun loginRenbezaSample(
        client: Client,
        credentials: RenbezaCredentials,
        force: Boolean = false,
    ): Boolean? {
        val logger = client.log
        return try {
            val loggedIn = LoginRenbeza.call(client.configManager, credentials, force)
            val descriptor = client.clientManager.capabilities?.descriptor
            // Logged only when both the descriptor and its appId are non-null.
            descriptor?.appId?.let { logger("SAVE RENBEZA APP ID: %s", it) }
            if (loggedIn) {
                logger("Renbeza login: %s -> %s", credentials, descriptor)
            } else {
                logger("Renbeza already logged in: %s", descriptor)
            }
            loggedIn
        } catch (failure: FailureException) {
            logger(failure, "Could not process login: %s", failure.failure.requestId)
            null
        }
    }

    suspend fun loginRenbezaOutcomeSample(
        client: Client,
        credentials: RenbezaCredentials,
        force: Boolean = false,
    ): Boolean? {
        val logger = client.log
        // Credentials are handed over through the callback instead of being passed in. Only the
        // ENTER_CREDENTIALS state gets them. Any other state aborts the request with code 42 and a
        // message.
        val (loggedIn, failure) = LoginRenbeza.callCatching(
            client,
            force,
            onCredentials = { request, state, _, callback ->
                if (state == LoginRenbeza.State.ENTER_CREDENTIALS) {
                    callback.invoke(request, credentials)
                } else {
                    callback.abort(request, 42, "invalid credentials")
                }
            },
        )
        // Branches on `failure`, not on `loggedIn`, so a null `loggedIn` with no failure is logged
        // as "already logged in".
        if (failure == null) {
            val descriptor = client.clientManager.capabilities?.descriptor
            if (loggedIn == true) {
                logger("Renbeza login: %s -> %s", credentials, descriptor)
            } else {
                logger("Renbeza already logged in: %s", descriptor)
            }
        } else {
            logger(failure.error, "Could not process login: %s", failure.requestId)
        }
        return loggedIn
    }

    suspend fun loginRenbezaSuspendSample(
        client: Client,
        credentials: RenbezaCredentials,
        force: Boolean = false,
    ): Boolean? {
        val logger = client.log
        return try {
            // Here the onLogin lambda returns the credentials instead of invoking a callback. In
            // any state other than ENTER_CREDENTIALS it first aborts the request. The lambda's
            // value in that branch is then whatever configManager.clobber(credentials) returns.
            val loggedIn = LoginRenbeza.call(
                client.configManager,
                force,
                onLogin = { request, state, _ ->
                    if (state == LoginRenbeza.State.ENTER_CREDENTIALS) {
                        credentials
                    } else {
                        request.abort(42, "invalid credentials")
                        client.configManager.clobber(credentials)
                    }
                }
            )
            val descriptor = client.clientManager.capabilities?.descriptor
            descriptor?.appId?.let { logger("SAVE RENBEZA APP ID: %s", it) }
            if (loggedIn) {
                logger("Renbeza login: %s -> %s", credentials, descriptor)
            } else {
                logger("Renbeza already logged in: %s", descriptor)
            }
            loggedIn
        } catch (failure: FailureException) {
            logger(failure, "Could not process login: %s", failure.failure.requestId)
            null
        }
    }

    /**
     * Same onLogin handling as loginRenbezaSuspendSample, but any failure comes back in the pair
     * instead of being thrown.
     */
    suspend fun loginRenbezaOutcomeSuspendSample(
        client: Client,
        credentials: RenbezaCredentials,
        force: Boolean = false,
    ): Boolean? {
        val logger = client.log
        val (loggedIn, failure) = LoginRenbeza.callCatching(
            client,
            force,
            onLogin = { request, state, _ ->
                if (state == LoginRenbeza.State.ENTER_CREDENTIALS) {
                    credentials
                } else {
                    request.abort(42, "invalid credentials")
                    client.configManager.clobber(credentials)
                }
            }
        )
        if (failure == null) {
            val descriptor = client.clientManager.capabilities?.descriptor
            if (loggedIn == true) {
                logger("Renbeza login: %s -> %s", credentials, descriptor)
            } else {
                logger("Renbeza already logged in: %s", descriptor)
            }
        } else {
            logger(failure.error, "Could not process login: %s", failure.requestId)
        }
        return loggedIn
    }

    suspend fun loginAtRenbezaSample(
        client: Client,
        force: Boolean = false,
        locale: Locale? = null,
    ): Boolean? {
        val logger = client.log
        return try {
            // LoginAtRenbeza takes no credentials, only the force flag and an optional locale.
            val loggedIn = LoginAtRenbeza.call(client.configManager, force, locale)
            val descriptor = client.clientManager.capabilities?.descriptor
            descriptor?.appId?.let { logger("SAVE RENBEZA APP ID: %s", it) }
            if (loggedIn) {
                logger("Renbeza login: %s", descriptor)
            } else {
                logger("Renbeza already logged in: %s", descriptor)
            }
            loggedIn
        } catch (failure: FailureException) {
            logger(failure, "Could not process login: %s", failure.failure.requestId)
            null
        }
    }

    suspend fun loginAtRenbezaOutcomeSample(
        client: Client,
        force: Boolean = false,
        locale: Locale? = null,
    ): Boolean? {
        val logger = client.log
        val (loggedIn, failure) = LoginAtRenbeza.callCatching(client, force, locale)
        // Read before checking `failure`, so the descriptor is fetched even when the login failed.
        // It is only logged on success.
        val descriptor = client.clientManager.capabilities?.descriptor
        if (failure == null) {
            if (loggedIn == true) {
                logger("Renbeza login: %s", descriptor)
            } else {
                logger("Renbeza already logged in: %s", descriptor)
            }
        } else {
            logger(failure.error, "Could not process login: %s", failure.requestId)
        }
        return loggedIn
    }

    suspend fun configureRenbezaSuspendSample(
        client: Client,
        storeName: String,
    ): Store? {
        val logger = client.log
        return try {
            // Chooses the first offered store whose name matches case-insensitively. For example,
            // storeName "main" matches "Main" or "MAIN". With duplicate names the earliest in list
            // order wins, and with no match the chooser yields null.
            val store = ConfigureRenbeza.call(
                client.configManager,
                onStore = { _, stores -> stores.firstOrNull {
                    it.name.equals(storeName, ignoreCase = true) } }
            )
            val descriptor = client.clientManager.capabilities?.descriptor
            logger("Configured Renbeza: %s -> %s", store, descriptor)
            store
        } catch (failure: FailureException) {
            logger(failure, "Could not process configuration: %s", failure.failure.requestId)
            null
        }
    }

    suspend fun configureRenbezaSample(
        client: Client,
        store: Store,
    ): Store? {
        val logger = client.log
        return try {
            // The caller's Store is passed straight in, so no chooser lambda is involved. The
            // configured store returned by the call is what gets logged and returned.
            val configured = ConfigureRenbeza.call(client.configManager, store)
            val descriptor = client.clientManager.capabilities?.descriptor
            logger("Configured Renbeza: %s -> %s", configured, descriptor)
            configured
        } catch (failure: FailureException) {
            logger(failure, "Could not process configuration: %s", failure.failure.requestId)
            null
        }
    }

    suspend fun configureRenbezaOutcomeSuspendSample(
        client: Client,
        storeName: String,
    ): Store? {
        val logger = client.log
        // The trailing lambda is the store chooser. Its first argument, the request, is ignored,
        // and the same case-insensitive first-match rule as configureRenbezaSuspendSample applies.
        val (store, failure) = ConfigureRenbeza.callCatching(client) {
            _, stores -> stores.firstOrNull { it.name.equals(storeName, ignoreCase = true) }
        }
        if (failure == null) {
            val descriptor = client.clientManager.capabilities?.descriptor
            logger("Configured Renbeza: %s -> %s", store, descriptor)
        } else {
            logger(failure.error, "Could not process configuration: %s", failure.requestId)
        }
        return store
    }

    suspend fun configureRenbezaOutcomeSample(
        client: Client,
        store: Store? = null,
    ): Store? {
        val logger = client.log
        // Without a given store, any of the offered stores is picked
        val (configured, failure) = ConfigureRenbeza.callCatching(client) {
            // This chooser answers through callback.invoke rather than returning a store.
            // stores.random() throws NoSuchElementException on an empty list, so the random pick
            // relies on at least one store being offered.
            request, stores, callback -> callback.invoke(request, store ?: stores.random())
        }
        if (failure == null) {
            val descriptor = client.clientManager.capabilities?.descriptor
            logger("Configured Renbeza: %s -> %s", configured, descriptor)
        } else {
            logger(failure.error, "Could not process configuration: %s", failure.requestId)
        }
        return configured
    }

    suspend fun configureRenbezaByAcquirerStoreIdSample(
        client: Client,
        storeId: String,
    ): Store? {
        val logger = client.log
        return try {
            // Selects the store by its acquirer store id string instead of by a Store or a
            // chooser.
            val store = ConfigureRenbeza.call(client.configManager, storeId, 441L)
            val descriptor = client.clientManager.capabilities?.descriptor
            logger("Configured Renbeza: %s -> %s", store, descriptor)
            store
        } catch (failure: FailureException) {
            logger(failure, "Could not process configuration: %s", failure.failure.requestId)
            null
        }
    }

    suspend fun configureRenbezaByAcquirerStoreIdOutcomeSample(
        client: Client,
        storeId: String,
    ): Store? {
        val logger = client.log
        val (store, failure) = ConfigureRenbeza.callCatching(client, storeId)
        // Branches on the returned store first. Failure code 2400 is reported as a missing store,
        // for example "No such store: 'S1'" for storeId "S1". Any other case logs
        // failure?.asFailureException(), which is null when both store and failure are null.
        if (store != null) {
            val descriptor = client.clientManager.capabilities?.descriptor
            logger("Configured Renbeza: %s -> %s", store, descriptor)
        } else if (failure?.code == 2400) {
            logger(failure.asFailureException(), "No such store: '$storeId'")
        } else {
            logger(failure?.asFailureException(), "Could not process configuration")
        }
        return store
    }

    suspend fun configureAtRenbezaSample(
        client: Client,
        locale: Locale? = null,
    ): Store? {
        val logger = client.log
        return try {
            // ConfigureAtRenbeza takes only an optional locale, with no chooser and no store
            // argument.
            val store = ConfigureAtRenbeza.call(client.configManager, locale)
            val descriptor = client.clientManager.capabilities?.descriptor
            logger("Configured Renbeza: %s -> %s", store, descriptor)
            store
        } catch (failure: FailureException) {
            logger(failure, "Could not process configuration: %s", failure.failure.requestId)
            null
        }
    }

    suspend fun configureAtRenbezaOutcomeSample(
        client: Client,
        locale: Locale? = null,
    ): Store? {
        val logger = client.log
        val (store, failure) = ConfigureAtRenbeza.callCatching(client, locale)
        if (failure == null) {
            val descriptor = client.clientManager.capabilities?.descriptor
            logger("Configured Renbeza: %s -> %s", store, descriptor)
        } else {
            logger(failure.error, "Could not process configuration: %s", failure.requestId)
        }
        return store
    }

    suspend fun unlockRenbezaSample(
        client: Client,
        credentials: RenbezaCredentials,
        password: CharArray,
    ): Boolean {
        val logger = client.log
        return try {
            // The domain `plus` operator combines the credentials with the password, and the
            // combined value is what LoginRenbeza receives.
            val locked = credentials + password
            val unlocked = LoginRenbeza.call(client.configManager, locked)
            val descriptor = client.clientManager.capabilities?.descriptor
            logger("Renbeza login and unlocked: %s", descriptor)
            unlocked
        } catch (failure: FailureException) {
            // On failure this returns false rather than null, unlike the other login samples, so
            // the result is a plain Boolean.
            logger(failure, "Could not process login and unlock: %s", failure.failure.requestId)
            false
        }
    }

}
