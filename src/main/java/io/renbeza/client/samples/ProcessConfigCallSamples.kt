package io.renbeza.client.samples

import io.renbeza.client.Action
import io.renbeza.client.Client
import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.RenbezaKey
import io.renbeza.client.Request
import io.renbeza.client.config.ConfigureRenbezaOnStoreCallback
import io.renbeza.client.config.LoginRenbeza
import io.renbeza.client.domain.RenbezaCredentials
import io.renbeza.client.domain.Store

/**
 * What the callback-based process configuration samples do with the outcome of their calls, and
 * how they answer the Renbeza app's questions for credentials and stores; as
 * [ProcessConfigCallSuspendSamples] does in coroutines.
 */
object ProcessConfigCallSamples {

    /** Credentials are handed over only when asked for; any other login state aborts the request. */
    @JvmStatic
    fun provideCredentials(credentials: RenbezaCredentials, request: Request, state: LoginRenbeza.State, key: RenbezaKey?, callback: Action.Callback<RenbezaCredentials>) {
        if (state == LoginRenbeza.State.ENTER_CREDENTIALS) {
            callback.invoke(request, credentials)
        } else {
            callback.abort(request, 42, "invalid credentials")
        }
    }

    /** Any of the offered stores is picked; with none offered the request is aborted. */
    @JvmStatic
    fun selectStore(request: Request, stores: List<Store>, callback: ConfigureRenbezaOnStoreCallback) {
        if (stores.isEmpty()) {
            callback.abort(request, 42, "no store offered")
        } else {
            callback.invoke(request, stores.random())
        }
    }

    @JvmStatic
    fun handleLoginResult(client: Client, logger: Logger, credentials: RenbezaCredentials, loggedIn: Boolean?, failure: Failure?) {
        if (failure != null) { logger(failure.error, "Could not process login: %s", failure.requestId); return }
        val descriptor = client.clientManager.capabilities?.descriptor
        // The app id is logged whenever the descriptor has one, on a fresh login and on an existing one alike.
        descriptor?.appId?.let { logger("SAVE RENBEZA APP ID: %s", it) }
        if (loggedIn == true) logger("Renbeza login: %s -> %s", credentials, descriptor)
        else logger("Renbeza already logged in: %s", descriptor)
    }

    @JvmStatic
    fun handleLogoutResult(client: Client, logger: Logger, credentials: RenbezaCredentials, loggedOut: Boolean?, failure: Failure?) {
        if (failure != null) { logger(failure.error, "Could not process logout: %s", failure.requestId); return }
        val descriptor = client.clientManager.capabilities?.descriptor
        if (loggedOut == true) logger("Renbeza logout: %s -> %s", credentials, descriptor)
        else logger("Renbeza already logged out: %s", descriptor)
    }

    @JvmStatic
    fun handleReloginResult(client: Client, logger: Logger, credentials: RenbezaCredentials, loggedIn: Boolean?, failure: Failure?) {
        if (failure != null) { logger(failure.error, "Could not process relogin: %s", failure.requestId); return }
        val descriptor = client.clientManager.capabilities?.descriptor
        if (loggedIn == true) logger("Renbeza relogin: %s -> %s", credentials, descriptor)
        else logger("Renbeza still logged in: %s", descriptor)
    }

    @JvmStatic
    fun handleConfigureResult(logger: Logger, client: Client, configName: String, configured: Boolean?, failure: Failure?) {
        if (failure != null) { logger(failure.error, "Could not process configuration '%s': %s", configName, failure.requestId); return }
        val descriptor = client.clientManager.capabilities?.descriptor
        if (configured == true) logger("Configured Renbeza '%s': %s", configName, descriptor)
        else logger("Renbeza already configured '%s': %s", configName, descriptor)
    }

    @JvmStatic
    fun handleStoreResult(logger: Logger, client: Client, configName: String, store: Store?, failure: Failure?) {
        if (failure != null) { logger(failure.error, "Could not process configuration '%s': %s", configName, failure.requestId); return }
        logger("Configured Renbeza '%s': %s -> %s", configName, store, client.clientManager.capabilities?.descriptor)
    }

    /** The outcome of launching the Renbeza app. */
    @JvmStatic
    fun a(client: Client, logger: Logger, launched: Boolean?, failure: Failure?) {
        val now = if (client.clientManager.resumed) "resumed" else "in background"
        val descriptor = client.clientManager.capabilities?.descriptor
        if (launched == true) logger("Launched Renbeza app, pos app %s: %s", now, descriptor)
        else logger(failure?.error, "Could not launch Renbeza app, pos app %s: %s", now, descriptor)
    }

    /** The outcome of a login at the Renbeza app. */
    @JvmStatic
    fun a(logger: Logger, client: Client, loggedIn: Boolean?, failure: Failure?) {
        if (failure != null) { logger(failure.error, "Could not process login: %s", failure.requestId); return }
        val descriptor = client.clientManager.capabilities?.descriptor
        if (loggedIn == true) logger("Renbeza login: %s", descriptor)
        else logger("Renbeza already logged in: %s", descriptor)
    }

    /** The outcome of a configuration with a store chosen from the offered ones. */
    @JvmStatic
    fun a(logger: Logger, client: Client, store: Store?, failure: Failure?) = logConfigured(logger, client, "store chosen", store, failure)

    /** The outcome of a configuration by acquirer store id. */
    @JvmStatic
    fun b(logger: Logger, client: Client, store: Store?, failure: Failure?) = logConfigured(logger, client, "acquirer store id", store, failure)

    /** The outcome of a configuration at the Renbeza app. */
    @JvmStatic
    fun c(logger: Logger, client: Client, store: Store?, failure: Failure?) = logConfigured(logger, client, "at Renbeza app", store, failure)

    /** The outcome of a configuration with a store given. */
    @JvmStatic
    fun d(logger: Logger, client: Client, store: Store?, failure: Failure?) = logConfigured(logger, client, "store given", store, failure)

    private fun logConfigured(logger: Logger, client: Client, how: String, store: Store?, failure: Failure?) {
        if (failure != null) logger(failure.error, "Could not process configuration (%s): %s", how, failure.requestId)
        else logger("Configured Renbeza (%s): %s -> %s", how, store, client.clientManager.capabilities?.descriptor)
    }

}
