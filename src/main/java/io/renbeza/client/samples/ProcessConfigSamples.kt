/*
 * Sample flows that drive configuration, launch and login requests through client.configManager
 * and log every callback through client.log. Each sample builds one anonymous handler object for a
 * request interface, hands it to requestFor together with a timeout, and in the lambda given the
 * new request sets any options and calls process(). The handler's callbacks then report the
 * outcome: onStore picks the store for configuration, onCredentials supplies login data, and
 * onSuccess, onFailure and onFinal log the result. The server-side encryption sample chains two
 * requests, a key request whose success issues the login request, and the two share state through
 * captured local variables.
 */
package io.renbeza.client.samples

import io.renbeza.client.Action
import io.renbeza.client.Chunkable
import io.renbeza.client.Client
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RequestHandler
import io.renbeza.client.RenbezaKey
import io.renbeza.client.RenbezaKeyTypes
import io.renbeza.client.config.ConfigManager
import io.renbeza.client.config.ConfigureAtRenbeza
import io.renbeza.client.config.ConfigureRenbeza
import io.renbeza.client.config.ConfigureRenbezaOnStoreCallback
import io.renbeza.client.config.GetRenbezaKey
import io.renbeza.client.config.LaunchRenbeza
import io.renbeza.client.config.LoginAtRenbeza
import io.renbeza.client.config.LoginRenbeza
import io.renbeza.client.domain.RenbezaCredentials
import io.renbeza.client.domain.Store
import io.renbeza.client.domain.UsernamePassword
import io.renbeza.client.domain.plus
import io.renbeza.client.domain.usernamePasswordOf
import io.renbeza.client.meta.CallbackStats
import io.renbeza.client.meta.MetaUtil.getStats
import io.renbeza.client.processChunks
import io.renbeza.client.sinceLastUpdate
import io.renbeza.client.supportedAction
import java.util.Locale

/**
 * Config process request samples.
 */
internal object ProcessConfigSamples {

    // - Configure Renbeza --------------------------------------------------------------------------------------------------------------------------

    @JvmStatic
    fun configureRenbezaSample(
        client: Client,
        store: Store? = null,
        storeName: String? = null,
        matchByName: Boolean = true,
        compatibility: ClientCompatibility? = null,
        timeout: Long = 777,
    ): Boolean {
        // The log function is read once and captured by every callback of the handler below, so
        // all output goes to the same client logger.
        val log = client.log

        // Combines ConfigureRenbeza with RequestHandler, which supplies the onFinal implementation
        // that the override below delegates to, while this object adds store selection, result
        // logging and processing logs.
        val configuration = object : ConfigureRenbeza, RequestHandler {
            // the "NO_MATCH:" marker is not part of the query
            override val query: String? = if (matchByName && storeName != null) storeName.replace("NO_MATCH:", "") else null

            // Returns true to ask for processing updates; onProcessing below logs each one.
            override fun getProcessingUpdates() = true

            // Capabilities are read straight from the request here, so terminalId and descriptor
            // reflect the state right after configuration.
            override fun onSuccess(request: Request, store: Store) {
                // You can use request capabilities as soon as configured
                log("Configured Renbeza: %s = %s -> %s", store, request.capabilities.terminalId, request.capabilities.descriptor)
            }

            // Chooses one of three messages: no request means no id was obtained; code 800 with
            // detailed code 111 is reported as a store that could not be found; any other failure
            // adds whether the request still has a terminalId, e.g. a non-null terminalId gives "
            // - still configured".
            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                val message = if (request == null) {
                    "Could not get request id for configuration: %s"
                } else if (failure.code == 800 && failure.detailedCode == 111) {
                    "Could not find store to configure for '$storeName'"
                } else {
                    val suffix = if (request.capabilities.terminalId != null) " - still configured" else " - not configured"
                    "Could not process configuration: $request$suffix"
                }
                // Only the first message holds a %s placeholder for the failure; the other two
                // already embed the request or store name, and the failure is passed along in
                // every case.
                log(failure.asFailureException(request), message, failure)
            }

            // With an explicit store the chunk is ignored and that store is invoked at once;
            // otherwise the candidates are scanned by name through processChunks, and the callback
            // is either invoked, aborted, or left open in this call.
            override fun onStore(request: Request, chunk: List<Store>, callback: ConfigureRenbezaOnStoreCallback) {
                if (store != null) {
                    log("Provided store to configure: %s", store)
                    callback.invoke(request, store)
                    return
                }
                // Local to this call and written from inside the lambda, so a candidate picked in
                // one onStore call is not carried over to a later one.
                var found: Store? = null
                // The lambda returns false for a matching candidate and true for a non-matching
                // one; only when processChunks returns true does this call invoke or abort the
                // callback.
                if ((callback as Chunkable).processChunks(chunk) { candidate, last, storeChunk, index ->
                        log("Store #%d in %s = %s", index, storeChunk, candidate)
                        // A null or blank storeName matches the first candidate seen; otherwise
                        // names compare ignoring case after the marker is removed, e.g. storeName
                        // "NO_MATCH:Main" matches a candidate named "main".
                        val matched = if (storeName != null && !storeName.isBlank()) candidate.name.equals(storeName.replace("NO_MATCH:", ""), ignoreCase = true) else true
                        if (matched) {
                            found = candidate
                            false
                        } else {
                            // Fallback on the last candidate of the chunk: with storeName "Main"
                            // and candidates [A, B], neither matches, so B is chosen; with
                            // "NO_MATCH:Main" nothing is chosen and the store is aborted below.
                            if (last) {
                                log("Done processing chunk, no match for store name '%s': %s -> %s", storeName, callback, request)
                                // fall back to this store, unless the store name is marked with "NO_MATCH"
                                if (storeName != null && !storeName.startsWith("NO_MATCH", ignoreCase = true)) {
                                    found = candidate
                                }
                            }
                            true
                        }
                    }
                ) {
                    // Reached when processChunks reports the final chunk as processed; a chosen
                    // store is invoked, otherwise the request is aborted.
                    log("Done processing final chunk: %s -> %s", callback, request)
                    // Copied to a val because Kotlin cannot smart-cast a local var that a lambda
                    // captures and modifies.
                    val selected = found
                    if (selected != null) {
                        request.log("Store to configure: %s -> %s", selected, callback)
                        callback.invoke(request, selected)
                        return
                    }
                    // Aborts with detailed code 111 and the searched name in the message; both
                    // return paths end the call so the callback is settled exactly once here.
                    callback.abort(request, 111, "cannot find store to configure: '$storeName'")
                    return
                }
                // No store was invoked or aborted in this call, so the callback stays open for a
                // later chunk.
                log("Getting next potential chunk to test for '%s'", storeName)
            }

            // When the manager returns processed data for the request id (request may be null),
            // the wait, exec and response statistics are logged with the same helper before the
            // default final handling runs.
            override fun onFinal(manager: Manager<*>, configManager: Long?, request: Request?, value: Any?) {
                manager.processed(request?.id)?.let { processed ->
                    val logStats = { stats: CallbackStats ->
                        log("Request %s stats: %s", stats.name, stats)
                        log(" - count:   %d", stats.count)
                        log(" - sum:     %d", stats.sum)
                        log(" - min:     %dms", stats.min)
                        log(" - avg:     %.2fms", stats.avg)
                        log(" - max:     %dms", stats.max)
                        log(" - warn:    %d", stats.warn)
                        log(" - limit:   %dms", stats.limit)
                        log(" - threads: %s", stats.threads)
                        log(" - stats:   %s", getStats(stats))
                    }
                    // The three stat groups are logged in a fixed order: wait, then exec, then
                    // response.
                    logStats(processed.waitStats)
                    logStats(processed.execStats)
                    logStats(processed.respStats)
                }

                // Calls RequestHandler's onFinal explicitly, so the interface's final handling
                // still runs after the statistics are logged.
                super<RequestHandler>.onFinal(manager, configManager, request, value)
            }

            // Logs the processing step name, milliseconds since the request's last update, and
            // whether the POS app is currently resumed.
            override fun onProcessing(request: Request, name: String) {
                log(
                    "Request %s ~%d ms ago in Renbeza: %s -> POS app resumed: %s",
                    name,
                    request.sinceLastUpdate(),
                    request,
                    client.clientManager.resumed
                )
            }

        }

        // The lambda runs once a request id is available; its options must be set before process()
        // is called, and the Boolean from requestFor is the sample's result.
        return client.configManager.requestFor(configuration, timeout) { request ->
            log("Got request id for configuration: (%s, %s) -> %s", request.id, timeout, configuration)
            // An explicit compatibility always wins; otherwise PARTIAL is forced unless the
            // request reports FULL support, in which case the options are left unchanged.
            if (compatibility != null) {
                request.options.compatibility = compatibility
            }
            // otherwise use partial compatibility, unless full compatibility is supported
            else if (request.supportedAction() != ClientCompatibility.FULL) {
                request.options.compatibility = ClientCompatibility.PARTIAL
            }
            request.process()
        }
    }

    // - Launch Renbeza -----------------------------------------------------------------------------------------------------------------------------

    @JvmStatic
    fun launchRenbezaSample(client: Client, appLocale: Locale? = null): Boolean {
        val log = client.log

        // Captured when the sample is called so the success log can compare the POS app state
        // before the launch with the state when the result arrives.
        val initialState = if (client.clientManager.resumed) "resumed" else "in background"

        val launch = object : LaunchRenbeza {
            // The launched flag separates a real launch from a request that succeeded without
            // launching; both paths report the current and the initial app state.
            override fun onSuccess(request: Request, launched: Boolean) {
                val descriptor = request.capabilities.descriptor
                val state = if (client.clientManager.resumed) "resumed" else "in background"
                if (launched) {
                    // A null locale on the request options is shown as "unknown".
                    log("Launched Renbeza app with %s locale, pos app %s (was %s): %s", request.options.appLocale ?: "unknown", state, initialState, descriptor)
                } else {
                    log("Could not launch Renbeza app, pos app %s (was %s): %s", state, initialState, descriptor)
                }
            }

            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                val message = if (request == null) "Could not get request id for launch: %s" else "Could not process launch: $request"
                log(failure.asFailureException(request), message, failure)
            }
        }

        // The fixed value 1001 takes the place the other samples give to timeout, and the log
        // prints the request's requestCode next to its id.
        return client.configManager.requestFor(launch, 1001) { request ->
            log("Got request id for launch: (%s, %d) -> %s", request.id, request.requestCode, launch)
            // Assigned unconditionally, so a null appLocale clears any locale already set on the
            // options.
            request.options.appLocale = appLocale
            request.process()
        }
    }

    // - Configure at Renbeza -----------------------------------------------------------------------------------------------------------------------

    @JvmStatic
    fun configureAtRenbezaSample(client: Client, appLocale: Locale? = null, timeout: Long? = null): Boolean {
        val log = client.log

        // Unlike ConfigureRenbeza, this handler has no onStore, so no store is chosen or matched
        // here; only processing, success and failure are handled.
        val configuration = object : ConfigureAtRenbeza, RequestHandler {

            override fun onProcessing(request: Request, name: String) {
                log(
                    "Request %s ~%d ms ago in Renbeza: %s -> POS app resumed: %s",
                    name,
                    request.sinceLastUpdate(),
                    request,
                    client.clientManager.resumed
                )
            }

            override fun getProcessingUpdates() = true

            // Same success logging as the other configuration samples, without the terminalId.
            override fun onSuccess(request: Request, store: Store) {
                // You can use request capabilities as soon as configured
                log("Configured Renbeza: %s -> %s", store, request.capabilities.descriptor)
            }

            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                val message = if (request == null) "Could not get request id for configuration: %s" else "Could not process configuration: $request"
                log(failure.asFailureException(request), message, failure)
            }

        }

        // A null timeout is passed through as it is, and the log shows "no code" for it.
        return client.configManager.requestFor(configuration, timeout) { request ->
            log("Got request id for configuration: (%s, %s) -> %s", request.id, timeout ?: "no code", configuration)
            request.options.appLocale = appLocale
            request.process()
        }
    }

    /**
     * Same flow as configureAtRenbezaSample, but early results are also requested and logged
     * through onResult.
     */
    @JvmStatic
    fun configureAtRenbezaWithEarlyResultSample(client: Client, appLocale: Locale? = null, timeout: Long? = null): Boolean {
        val log = client.log

        val configuration = object : ConfigureAtRenbeza, RequestHandler {

            override fun getProcessingUpdates() = true
            // Returns true to ask for an early result, which onResult below receives.
            override fun getEarlyResult() = true

            // Either store or failure may be null; each null is logged as "no store" or "no
            // failure".
            override fun onResult(request: Request, store: Store?, failure: Failure?) {
                log("Configured early result: %s -> (%s, %s)", request, store ?: "no store", failure ?: "no failure")
            }

            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                val message = if (request == null) "Could not get request id for configuration: %s" else "Could not process configuration: $request"
                log(failure.asFailureException(request), message, failure)
            }

            // Still called on success, so an early result and a final success can both be logged
            // for one request.
            override fun onSuccess(request: Request, store: Store) {
                // You can use request capabilities as soon as configured
                log("Configured Renbeza: %s = %s -> %s", store, request.capabilities.terminalId, request.capabilities.descriptor)
            }

            override fun onProcessing(request: Request, name: String) {
                log(
                    "Request %s ~%d ms ago in Renbeza: %s -> POS app resumed: %s",
                    name,
                    request.sinceLastUpdate(),
                    request,
                    client.clientManager.resumed
                )
            }

        }

        // Sets the locale and processes the request just as configureAtRenbezaSample does.
        return client.configManager.requestFor(configuration, timeout) { request ->
            log("Got request id for configuration: (%s, %s) -> %s", request.id, timeout ?: "no code", configuration)
            request.options.appLocale = appLocale
            request.process()
        }
    }

    // - Configure Renbeza by Acquirer Store Id -----------------------------------------------------------------------------------------------------

    @JvmStatic
    fun configureRenbezaByAcquirerStoreIdSample(client: Client, storeId: String, timeout: Long = 442): Boolean {
        val log = client.log

        // A configuration handler that never matches store names; it always answers with the given
        // acquirer store id.
        val configuration = object : ConfigureRenbeza, RequestHandler {
            override fun onProcessing(request: Request, name: String) {
                log(
                    "Request %s ~%d ms ago in Renbeza: %s -> POS app resumed: %s",
                    name,
                    request.sinceLastUpdate(),
                    request,
                    client.clientManager.resumed
                )
            }

            override fun getProcessingUpdates() = true

            override fun onSuccess(request: Request, store: Store) {
                // You can use request capabilities as soon as configured
                log("Configured Renbeza: %s = %s -> %s", store, request.capabilities.terminalId, request.capabilities.descriptor)
            }

            // Code 2400 is reported as an unknown store id; the other cases split on whether a
            // request id was obtained, and none of these calls passes the request to
            // asFailureException.
            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                if (failure.code == 2400) {
                    log(failure.asFailureException(), "No such store: '$storeId'")
                } else if (request == null) {
                    log(failure.asFailureException(), "Could not get request id for configuration")
                } else {
                    log(failure.asFailureException(), "Could not process configuration")
                }
            }

            // The chunk of candidates is ignored; the callback is invoked with the storeId string
            // instead of a Store object.
            override fun onStore(request: Request, chunk: List<Store>, callback: ConfigureRenbezaOnStoreCallback) {
                // configure the store with the given acquirer store id
                callback(request, storeId)
            }

        }

        // The default timeout for this sample is 442, and the log includes the acquirer store id.
        return client.configManager.requestFor(configuration, timeout) { request ->
            log("Got request id for configuration of store with acquirer store id: '%s' -> (%s, %s) -> %s", storeId, request.id, timeout, configuration)
            request.process()
        }
    }

    // - Login Renbeza ------------------------------------------------------------------------------------------------------------------------------

    @JvmStatic
    fun loginRenbezaSample(client: Client, credentials: RenbezaCredentials, forceLogin: Boolean = true, timeout: Long? = null): Boolean {
        // The copies below are taken before the request starts, because onFinal clobbers the
        // credentials object and then compares it with these copies.
        val log = client.log

        // copies of the original credentials, to compare with the clobbered ones
        val username = if (credentials is UsernamePassword) credentials.username?.copyOf() else null
        // copyOf creates new arrays, so clobbering the credentials later does not change these
        // values; non-UsernamePassword credentials leave both copies null.
        val password = if (credentials is UsernamePassword) credentials.password?.password?.copyOf() else null

        val login = object : LoginRenbeza, RequestHandler {

            // A getter, so the value is read from forceLogin each time force is accessed.
            override val force get() = forceLogin

            override fun onProcessing(request: Request, name: String) {
                log(
                    "Request %s ~%d ms ago in Renbeza: %s -> POS app resumed: %s",
                    name,
                    request.sinceLastUpdate(),
                    request,
                    client.clientManager.resumed
                )
            }

            override fun getProcessingUpdates() = true

            // Logs the lock state and the credentials state, then passes the caller's credentials
            // unchanged whatever the state is.
            override fun onCredentials(request: Request, state: LoginRenbeza.State, key: RenbezaKey, callback: Action.Callback<RenbezaCredentials>) {

                log("Renbeza %s, credentials state: %s", if (request.capabilities.readiness.locked) "is locked" else "is not locked", state)

                // provide the given credentials to Renbeza
                callback(request, credentials)
            }

            // forced tells a fresh login apart from an already logged-in app; the app id is handed
            // to saveAppId in both cases.
            override fun onSuccess(request: Request, forced: Boolean) {

                val descriptor = request.capabilities.descriptor

                val appId = descriptor.appId
                saveAppId(appId)

                if (forced) log("Renbeza login: %s -> %s", appId, descriptor)
                else log("Renbeza already logged in: %s -> %s", appId, descriptor)
            }

            // Only logs the app id; nothing is stored.
            fun saveAppId(appId: String?) {
                log("SAVE RENBEZA APP ID: %s", appId)
            }

            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                val message = if (request == null) "Could not get request id for login: %s" else "Could not process login: $request"
                log(failure.asFailureException(request), message, failure)
            }

            // Clobbers the credentials once the request is final, then logs the copies taken at
            // start next to the clobbered values, before running RequestHandler's final handling.
            override fun onFinal(manager: Manager<*>, configManager: Long?, request: Request?, value: Any?) {

                (manager as ConfigManager).clobber(credentials)

                // Read again after clobber, so these are the values as left by clobber, compared
                // against the copies made at start.
                val clobberedUsername = if (credentials is UsernamePassword) credentials.username else null
                val clobberedPassword = if (credentials is UsernamePassword) credentials.password?.password else null

                // In java.util.Formatter syntax %<s reuses the preceding argument, so each value
                // is printed twice, once with the alternate flag and once plain.
                log("Original credentials:  (username, password) = (%#s=%<s, %#s=%<s)", username, password)
                log("Clobbered credentials: (username, password) = (%#s=%<s, %#s=%<s)", clobberedUsername, clobberedPassword)

                super<RequestHandler>.onFinal(manager, configManager, request, value)
            }

        }

        // A null timeout is passed through; the log shows "no code" for it.
        return client.configManager.requestFor(login, timeout) { request ->
            log("Got request id for login: (%s, %s) -> %s", request.id, timeout ?: "no code", login)
            request.process()
        }
    }

    /**
     * Login where the credentials are encrypted with the key handed to onCredentials, without
     * RequestHandler or processing updates.
     */
    @JvmStatic
    fun loginRenbezaPosAppEncryptionSample(client: Client, username: CharArray, password: CharArray, forceLogin: Boolean = true, timeout: Long? = null): Boolean {
        val log = client.log

        val login = object : LoginRenbeza {

            override val force get() = forceLogin

            // The key comes from the request's callback, so encryption happens only once
            // credentials are asked for.
            override fun onCredentials(request: Request, state: LoginRenbeza.State, key: RenbezaKey, callback: Action.Callback<RenbezaCredentials>) {
                // credentials encrypted with the given Renbeza key
                callback(request, usernamePasswordOf(username, password, key))
            }

            override fun onSuccess(request: Request, forced: Boolean) {

                val descriptor = request.capabilities.descriptor

                // Only the descriptor is logged; no app id is read here.
                if (forced) log("Renbeza login: %s", descriptor)
                else log("Renbeza already logged in: %s", descriptor)
            }

            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                val message = if (request == null) "Could not get request id for login: %s" else "Could not process login: $request"
                log(failure.asFailureException(request), message, failure)
            }
        }

        // Same request flow as the other login samples.
        return client.configManager.requestFor(login, timeout) { request ->
            log("Got request id for login: (%s, %s) -> %s", request.id, timeout ?: "no code", login)
            request.process()
        }
    }

    /**
     * Two-step login: a PASSWORD key request comes first, and its success encrypts the password
     * and issues the login request.
     */
    @JvmStatic
    fun loginRenbezaPosServerSideEncryptionSample(client: Client, username: CharArray, password: CharArray, forceLogin: Boolean = true, timeout: Long? = 1234): Boolean {
        val log = client.log

        // set once the Renbeza key has been received
        var keyName: String? = null
        // Both values are written in the key request's onSuccess before the login request is made,
        // which is what lets onCredentials use !! on them.
        var encryptedPassword: ByteArray? = null

        val login = object : LoginRenbeza {

            override val force get() = forceLogin

            override fun onCredentials(request: Request, state: LoginRenbeza.State, key: RenbezaKey, callback: Action.Callback<RenbezaCredentials>) {
                // Sends the plain username with the password encrypted under keyName; the key
                // given to this callback is not used.
                callback(request, usernamePasswordOf(username, encryptedPassword!!, keyName!!))
            }

            override fun onSuccess(request: Request, forced: Boolean) {

                val descriptor = request.capabilities.descriptor

                if (forced) log("Renbeza login: %s", descriptor)
                else log("Renbeza already logged in: %s", descriptor)
            }

            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                val message = if (request == null) "Could not get request id for login: %s" else "Could not process login: $request"
                log(failure.asFailureException(request), message, failure)
            }
        }

        val renbezaKey = object : GetRenbezaKey {

            override val type get() = RenbezaKeyTypes.PASSWORD

            // Stores the key name and the encrypted password before calling requestFor for the
            // login, so they are set by the time onCredentials runs; the login reuses this
            // request's requestCode as its second argument.
            override fun onSuccess(request: Request, key: RenbezaKey) {
                keyName = key.name
                encryptedPassword = key.encrypt(password)
                // login with the encrypted password, using the same request code
                client.configManager.requestFor(login, request.requestCode) { it.process() }
            }
        }

        // The sample returns the Boolean of the key request; the login request is only issued
        // later from onSuccess.
        return client.configManager.requestFor(renbezaKey, timeout) { it.process() }
    }

    /**
     * Login where plain username and password arrays are handed over and no key is passed to
     * usernamePasswordOf.
     */
    @JvmStatic
    fun loginRenbezaSdkEncryptionSample(client: Client, username: CharArray, password: CharArray, forceLogin: Boolean = true, timeout: Long? = null): Boolean {
        val log = client.log

        val login = object : LoginRenbeza {

            override val force get() = forceLogin

            // The key given to this callback is not passed on.
            override fun onCredentials(request: Request, state: LoginRenbeza.State, key: RenbezaKey, callback: Action.Callback<RenbezaCredentials>) {
                callback(request, usernamePasswordOf(username, password))
            }

            override fun onSuccess(request: Request, forced: Boolean) {

                val descriptor = request.capabilities.descriptor

                if (forced) log("Renbeza login: %s", descriptor)
                else log("Renbeza already logged in: %s", descriptor)
            }

            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                val message = if (request == null) "Could not get request id for login: %s" else "Could not process login: $request"
                log(failure.asFailureException(request), message, failure)
            }
        }

        // A null timeout is passed through and logged as "no code".
        return client.configManager.requestFor(login, timeout) { request ->
            log("Got request id for login: (%s, %s) -> %s", request.id, timeout ?: "no code", login)
            request.process()
        }
    }

    // - Login at Renbeza ---------------------------------------------------------------------------------------------------------------------------

    @JvmStatic
    fun loginAtRenbezaSample(client: Client, forceLogin: Boolean = false, appLocale: Locale? = null, timeout: Long? = null): Boolean {
        val log = client.log

        // Has no onCredentials; this handler only logs progress, success and failure.
        val login = object : LoginAtRenbeza, RequestHandler {

            override val force get() = forceLogin

            override fun onProcessing(request: Request, name: String) {
                log(
                    "Request %s ~%d ms ago in Renbeza: %s -> POS app resumed: %s",
                    name,
                    request.sinceLastUpdate(),
                    request,
                    client.clientManager.resumed
                )
            }

            override fun getProcessingUpdates() = true

            // As in loginRenbezaSample, the app id is handed to saveAppId whether or not the login
            // was forced.
            override fun onSuccess(request: Request, forced: Boolean) {

                val descriptor = request.capabilities.descriptor

                val appId = descriptor.appId
                saveAppId(appId)

                if (forced) log("Renbeza login: %s -> %s", appId, descriptor)
                else log("Renbeza already logged in: %s -> %s", appId, descriptor)
            }

            // Only logs the app id; nothing is stored.
            fun saveAppId(appId: String?) {
                log("SAVE RENBEZA APP ID: %s", appId)
            }

            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                val message = if (request == null) "Could not get request id for login: %s" else "Could not process login: $request"
                log(failure.asFailureException(request), message, failure)
            }

        }

        // The locale, null included, is assigned before process() is called.
        return client.configManager.requestFor(login, timeout) { request ->
            log("Got request id for login: (%s, %s) -> %s", request.id, timeout ?: "no code", login)
            request.options.appLocale = appLocale
            request.process()
        }
    }

    // - Unlock Renbeza -----------------------------------------------------------------------------------------------------------------------------

    @JvmStatic
    fun unlockRenbezaSample(client: Client, credentials: RenbezaCredentials, password: CharArray, timeout: Long? = null): Boolean {
        val log = client.log

        // force is not overridden, so the interface's own value applies.
        val unlock = object : LoginRenbeza {

            override fun onCredentials(request: Request, state: LoginRenbeza.State, key: RenbezaKey, callback: Action.Callback<RenbezaCredentials>) {

                // The readiness read here decides below whether the password is added to the
                // credentials.
                val readiness = request.capabilities.readiness

                log("Renbeza %s, credentials state: %s", if (readiness.locked) "is locked" else "is not locked", state)

                // a locked Renbeza also needs the password to unlock
                callback(request, if (readiness.locked) credentials.plus(password) else credentials)
            }

            // The same message is logged whether or not the login was forced.
            override fun onSuccess(request: Request, forced: Boolean) {
                log("Renbeza login and unlocked: %s", request.capabilities.descriptor)
            }

            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                val message = if (request == null) "Could not get request id for unlock: %s" else "Could not process unlock: $request"
                log(failure.asFailureException(request), message, failure)
            }

        }

        // Same request flow as the login samples, logging under the unlock label.
        return client.configManager.requestFor(unlock, timeout) { request ->
            log("Got request id for unlock: (%s, %s) -> %s", request.id, timeout ?: "no code", unlock)
            request.process()
        }
    }

    // - Wrong Login Renbeza ------------------------------------------------------------------------------------------------------------------------

    @JvmStatic
    fun wrongLoginRenbezaSample(client: Client, credentials: RenbezaCredentials, timeout: Long? = null): Boolean {
        val log = client.log

        // Empty username and password arrays, used as the wrong credentials.
        val wrongCredentials = usernamePasswordOf(charArrayOf(), charArrayOf())

        val wrongLogin = object : LoginRenbeza, RequestHandler {

            // Always true, so a login is always forced whatever the caller wants.
            override val force get() = true

            override fun onProcessing(request: Request, name: String) {
                log(
                    "Request %s ~%d ms ago in Renbeza: %s -> POS app resumed: %s",
                    name,
                    request.sinceLastUpdate(),
                    request,
                    client.clientManager.resumed
                )
            }

            override fun getProcessingUpdates() = true

            // Only the ENTER_CREDENTIALS state gets the empty credentials; any other state, a
            // later request for credentials included, gets the given ones.
            override fun onCredentials(request: Request, state: LoginRenbeza.State, key: RenbezaKey, callback: Action.Callback<RenbezaCredentials>) {

                log("Renbeza %s, credentials state: %s", if (request.capabilities.readiness.locked) "is locked" else "is not locked", state)

                // wrong credentials when asked to enter credentials, the given ones otherwise
                callback(request,
                         when (state) {
                             LoginRenbeza.State.ENTER_CREDENTIALS -> wrongCredentials
                             else                                 -> credentials
                         })
            }

            // A forced login logs the credentials object itself along with the descriptor.
            override fun onSuccess(request: Request, forced: Boolean) {

                val descriptor = request.capabilities.descriptor

                if (forced) log("Renbeza login: %s -> %s", credentials, descriptor)
                else log("Renbeza already logged in: %s", descriptor)
            }

            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                val message = if (request == null) "Could not get request id for login: %s" else "Could not process login: $request"
                log(failure.asFailureException(request), message, failure)
            }

        }

        // Same request flow as the other login samples.
        return client.configManager.requestFor(wrongLogin, timeout) { request ->
            log("Got request id for login: (%s, %s) -> %s", request.id, timeout ?: "no code", wrongLogin)
            request.process()
        }
    }

}
