/*
 * Each sample builds an anonymous handler for one configuration query: capabilities, runtime
 * traits, an encryption key, a single store, or a list of stores. It passes the handler to
 * client.configManager.requestFor, usually with an optional request code. The block given to
 * requestFor logs the new request's id and calls request.process(). Results reach the handler's
 * onSuccess (deliverResult in the chunked-action sample) and are only logged through client.log.
 * Each sample returns the Boolean that requestFor yields, and the two chunked samples stop asking
 * for more once the store count reaches abs(limit).
 */
package io.renbeza.client.samples

import io.renbeza.client.Capabilities
import io.renbeza.client.supportedCountries
import io.renbeza.client.supportedLanguages
import io.renbeza.client.cardApplicationIds
import io.renbeza.client.cardNames
import io.renbeza.client.cardSchemes
import io.renbeza.client.Chunkable
import io.renbeza.client.ChunkedList
import io.renbeza.client.ChunkedListAction
import io.renbeza.client.processChunks
import io.renbeza.client.Client
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RenbezaKey
import io.renbeza.client.RenbezaKeyType
import io.renbeza.client.RenbezaKeyTypes
import io.renbeza.client.config.ConfigureRenbeza
import io.renbeza.client.config.GetCapabilities
import io.renbeza.client.config.GetRuntime
import io.renbeza.client.config.GetRenbezaKey
import io.renbeza.client.config.GetStore
import io.renbeza.client.config.GetStores
import io.renbeza.client.config.LoginRenbeza
import io.renbeza.client.domain.Store
import io.renbeza.client.transaction.PaymentTransaction
import kotlin.math.abs

/**
 * Samples to get configuration data.
 */
object GetConfigSamples {

    /**
     * Requests the Capabilities and logs nearly every field, then the lists derived by the
     * imported extension functions. requestCode defaults to 42 and goes to requestFor unchanged;
     * when a caller passes null, the id log shows "no code" instead.
     */
    @JvmStatic
    fun getCapabilitiesSample(client: Client, requestCode: Long? = 42): Boolean {

        val log = client.log

        val handler = object : GetCapabilities {

            override fun onSuccess(request: Request, capabilities: Capabilities) {

                // Two descriptors are in play: renbezaDescriptor comes from the query result,
                // while posDescriptor is read from the local client.clientManager.
                val renbezaDescriptor = capabilities.descriptor
                val posDescriptor = client.clientManager.descriptor
                val readiness = capabilities.readiness
                log("Renbeza app id:             %s", renbezaDescriptor.appId)
                log("Renbeza app version:        %s", renbezaDescriptor.sdk)
                log("Renbeza sdk version:        %s", renbezaDescriptor.app)
                log("POS app version:            %s", posDescriptor.sdk)
                log("POS sdk version:            %s", posDescriptor.app)
                log("Renbeza descriptor:         %s", renbezaDescriptor)
                log("Renbeza compatibility:      %s", capabilities.compatibility)
                log("Renbeza ready:              %s", readiness.ready)
                log("Renbeza authenticated:      %s", readiness.authenticated)
                log("Renbeza configured:         %s", readiness.configured)
                log("Renbeza quarantined:        %s", readiness.quarantined)
                log("Renbeza locked:             %s", readiness.locked)
                // Nullable fields fall back to "none" through the Elvis operator. The processor
                // line also uses a safe call, so a missing acquirer prints "none" instead of
                // failing on the processor lookup.
                log("Configured acquirer:        %s", capabilities.acquirer ?: "none")
                log("Configured processor:       %s", capabilities.acquirer?.processor ?: "none")
                log("Configured terminal:        %s", capabilities.terminalId ?: "none")
                log("Configured store:           %s", capabilities.store ?: "none")
                log("Privileges:                 %s", capabilities.privileges)
                // Each supportedActions entry is rendered as the key class's simple name, '=' and
                // the value, and all entries are joined with single spaces into one line.
                log("Supported actions:          %s", capabilities.supportedActions.map { (key, value) -> key.simpleName + '=' + value }.joinToString(" "))
                // contains only answers whether an action class is supported. The three
                // compatibility lines below read the map by class key directly, which yields null
                // for a class that has no entry.
                log("Supports local login:       %s", capabilities.contains(LoginRenbeza::class.java))
                log("Supports local config:      %s", capabilities.contains(ConfigureRenbeza::class.java))
                log("Supports payment:           %s", capabilities.contains(PaymentTransaction::class.java))
                log("Compatibility local login:  %s", capabilities.supportedActions[LoginRenbeza::class.java])
                log("Compatibility local config: %s", capabilities.supportedActions[ConfigureRenbeza::class.java])
                log("Compatibility payment:      %s", capabilities.supportedActions[PaymentTransaction::class.java])
                log("Supported application ids:  %s", capabilities.supportedApplicationIds.values)
                log("Supported locales:          %s", capabilities.supportedLocales)
                log("Supported currencies:       %s", capabilities.supportedCurrencies)
                log("Supported schemes:          %s", capabilities.supportedSchemes)
                log("Default scheme:             %s", capabilities.defaultScheme ?: "none")
                log("Cancellation interval:      %s", capabilities.cancellationInterval)
                // These five values are not stored fields but results of extension functions
                // imported from io.renbeza.client, called on the capabilities object.
                log("Supported countries:        %s", capabilities.supportedCountries())
                log("Supported languages:        %s", capabilities.supportedLanguages())
                log("All application ids:        %s", capabilities.cardApplicationIds())
                log("All card names:             %s", capabilities.cardNames())
                log("All card schemes:           %s", capabilities.cardSchemes())

            }

            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                // A null request here means no request could be obtained at all, so the message
                // says the request id was not obtained; asFailureException is still called with
                // that null.
                if (request == null) {
                    log(failure.asFailureException(request), "Could not get request id for get capabilities: %s", failure)
                }
                else {
                    log(failure.asFailureException(request), "Could not get capabilities: $request -> %s", failure)
                }
            }

        }

        // The block receives the created request, logs its id and the code, and starts it with
        // process(). Success and failure then arrive through the handler's callbacks, not through
        // this return value.
        return client.configManager.requestFor(handler, requestCode) { request ->
            log("Got request id for get capabilities: (%s, %s) -> %s", request.id, requestCode ?: "no code", handler)
            request.process()
        }

    }

    /**
     * onSuccess receives the names of runtime traits that did not validate. An empty list means
     * every trait is valid, and only then does it check whether a store is configured.
     */
    @JvmStatic
    fun getRuntimeSample(client: Client, requestCode: Long? = null): Boolean {

        val log = client.log

        val handler = object : GetRuntime {

            override fun onSuccess(request: Request, invalidTraits: List<String>) {
                if (invalidTraits.isEmpty()) {
                    log("All runtime traits valid: %s", request)
                    // let binds capabilities.store once, so the null check and the log in the else
                    // branch use the same read.
                    request.capabilities.store.let { store ->
                        if (store == null) {
                            log("Renbeza has no configured store, not ready to process transactions: %s", request.capabilities)
                        }
                        else {
                            log("Renbeza ready to process transactions in: %s", store)
                        }
                    }

                }
                else {
                    // For example, two bad traits log "Got 2 invalid runtime trait(s)" followed by
                    // the list and the request.
                    log("Got %d invalid runtime trait(s): %s -> %s", invalidTraits.size, invalidTraits, request)
                }
            }

            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                if (request == null) {
                    log(failure.asFailureException(request), "Could not get request id for get runtime: %s", failure)
                }
                else {
                    log(failure.asFailureException(request), "Could not get runtime: $request -> %s", failure)
                }
            }

        }

        return client.configManager.requestFor(handler, requestCode) { request ->
            log("Got request id for get runtime: (%s, %s) -> %s", request.id, requestCode ?: "no code", handler)
            request.process()
        }

    }

    /**
     * Asks for a key of the given type, defaulting to RenbezaKeyTypes.PASSWORD. The key is only
     * logged alongside the charset, algorithm and transformation that a POS server would use with
     * it.
     */
    @JvmStatic
    fun getRenbezaKeySample(client: Client, type: RenbezaKeyType = RenbezaKeyTypes.PASSWORD, requestCode: Long? = null): Boolean {

        val log = client.log

        val handler = object : GetRenbezaKey {

            // The handler's type property returns the function parameter, which is how the
            // caller's choice reaches the request.
            override val type = type

            override fun onSuccess(request: Request, renbezaKey: RenbezaKey) {
                // %tT formats expires as hour:minute:second, and %<tL reuses that same argument
                // for the milliseconds, so expires must be a value that Formatter's %t conversions
                // accept.
                log("Got Renbeza key for POS server side encryption: (%s, %s, %tT.%<tL) -> %s", renbezaKey.type, renbezaKey.name, renbezaKey.expires, renbezaKey)
                // These three values are fixed strings, not read from renbezaKey. The
                // transformation is in the JCA form algorithm/mode/padding.
                log("POS server side charset to use:        %s", "UTF-8")
                log("POS server side algorithm to use:      %s", "RSA")
                log("POS server side transformation to use: %s", "RSA/ECB/PKCS1Padding")
            }

            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                if (request == null) {
                    log(failure.asFailureException(request), "Could not get request id for get Renbeza key: %s", failure)
                }
                else {
                    log(failure.asFailureException(request), "Could not get Renbeza key: $request -> %s", failure)
                }
            }

        }

        return client.configManager.requestFor(handler, requestCode) { request ->
            log("Got request id for get Renbeza key: (%s, %s) -> %s", request.id, requestCode ?: "no code", handler)
            request.process()
        }

    }

    fun getStoreByAcquirerStoreIdSample(client: Client, acquirerStoreId: String, requestCode: Long? = 43): Boolean {

        val log = client.log

        val handler = object : GetStore {

            override val acquirerStoreId = acquirerStoreId

            // store is nullable; null means the lookup completed but no store matched, which is
            // logged separately from a failure.
            override fun onSuccess(request: Request, store: Store?) {
                if (store != null) {
                    log("Got store: %s -> '%s': %s", request, acquirerStoreId, store)
                }
                else {
                    log("No such store: %s -> '%s'", request, acquirerStoreId)
                }
            }

            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                if (request == null) {
                    log(failure.asFailureException(request), "Could not get request id for get store: '$acquirerStoreId': %s", failure)
                }
                else {
                    log(failure.asFailureException(request), "Could not get store by acquirer store id: $request -> '$acquirerStoreId': %s", failure)
                }
            }

        }

        return client.configManager.requestFor(handler, requestCode) { request ->
            log("Got request id for get store by acquirer store id: (%s, %s) -> %s", request.id, requestCode ?: "no code", handler)
            request.process()
        }

    }

    /**
     * Same as the acquirer lookup but keyed by the numeric storeId, with default request code 44.
     * A null store again means no match rather than an error.
     */
    fun getStoreByIdSample(client: Client, storeId: Long, requestCode: Long? = 44): Boolean {

        val log = client.log

        val handler = object : GetStore {

            override val storeId = storeId

            override fun onSuccess(request: Request, store: Store?) {
                if (store != null) {
                    log("Got store: %s -> %s: %s", request, storeId, store)
                }
                else {
                    log("No such store: %s -> %s", request, storeId)
                }
            }

            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                if (request == null) {
                    log(failure.asFailureException(request), "Could not get request id for get store: $storeId: %s", failure)
                }
                else {
                    log(failure.asFailureException(request), "Could not get store by store id: $request -> $storeId: %s", failure)
                }
            }

        }

        return client.configManager.requestFor(handler, requestCode) { request ->
            log("Got request id for get store by store id: (%s, %s) -> %s", request.id, requestCode ?: "no code", handler)
            request.process()
        }

    }

    /**
     * Overrides neither storeId nor acquirerStoreId, so the handler asks for the store currently
     * configured. A null store is reported as none configured.
     */
    @JvmStatic
    fun getStoreSample(client: Client, requestCode: Long? = 42): Boolean {

        val log = client.log

        val handler = object : GetStore {

            override fun onSuccess(request: Request, store: Store?) {
                if (store != null) {
                    log("Got configured store: %s -> %s", request, store)
                }
                else {
                    log("No store configured: %s", request)
                }
            }

            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                if (request == null) {
                    log(failure.asFailureException(request), "Could not get request id for get store: %s", failure)
                }
                else {
                    log(failure.asFailureException(request), "Could not get store: $request -> %s", failure)
                }
            }

        }

        return client.configManager.requestFor(handler, requestCode) { request ->
            log("Got request id for get store: (%s, %s) -> %s", request.id, requestCode ?: "no code", handler)
            request.process()
        }

    }

    /**
     * Searches stores with a free-text query exposed through the handler's query property; an
     * empty result list is logged as no matches rather than treated as a failure.
     */
    fun getStoresByQuerySample(client: Client, query: String, requestCode: Long? = null): Boolean {

        val log = client.log

        val handler = object : GetStores {

            override val query = query

            override fun onSuccess(request: Request, stores: List<Store>) {
                if (stores.isEmpty()) {
                    log("No stores matching '%s' query: %s", query, request)
                }
                else {
                    log("Got %d store(s) matching '%s' query: %s -> %s", stores.size, query, stores, request)
                }
            }

            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                if (request == null) {
                    // query is passed as a format argument ahead of failure, so the two %s
                    // placeholders are filled in that order.
                    log(failure.asFailureException(request), "Could not get request id for get stores matching '%s' query: %s", query, failure)
                }
                else {
                    log(failure.asFailureException(request), "Could not get stores matching '%s' query: $request -> %s", query, failure)
                }
            }

        }

        return client.configManager.requestFor(handler, requestCode) { request ->
            log("Got request id for get stores with '%s' query: (%s, %s) -> %s", query, request.id, requestCode ?: "no code", handler)
            request.process()
        }

    }

    /**
     * Combines ChunkedListAction<Store> with GetStores, so stores arrive in chunks. acceptChunk is
     * consulted with the running size, and deliverResult receives a ChunkedList. No request code
     * is passed to requestFor here.
     */
    @JvmStatic
    fun getStoresChunkedListActionSample(client: Client, limit: Int = 25): Boolean {

        val log = client.log

        val handler = object : ChunkedListAction<Store>(), GetStores {

            override fun deliverResult(request: Request, list: ChunkedList<Store>) {
                if (list.isEmpty()) {
                    log("No stores: %s", request)
                }
                else {
                    log("Got %d store(s): %s -> %s", list.size, list, request)
                }
            }

            // Returns whether more chunks are wanted. With limit 25, running sizes 0 to 24 give
            // true and 25 or more give false. A limit of -25 behaves the same because of abs.
            override fun acceptChunk(size: Int, chunk: ChunkedList.Chunk?): Boolean {
                log("Processed %s, intermediate size is %d", chunk, size)
                return size < abs(limit)
            }

            override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                if (request == null) {
                    log(failure.asFailureException(request), "Could not get request id for get stores: %s", failure)
                }
                else {
                    log(failure.asFailureException(request), "Could not get stores: $request -> %s", failure)
                }
            }

        }

        // The log marks the count with '~' and prints the limit, not a guaranteed size; the
        // request id follows.
        return client.configManager.requestFor(handler) { request ->
            log("Got request id to get ~%d stores: %s -> %s", limit, request.id, handler)
            request.process()
        }

    }

    /**
     * Collects stores across several onSuccess calls, one per chunk, into a list owned by the
     * method. processChunks reports when collection is complete, and only then is the summary
     * logged. The request code is fixed at 117.
     */
    @JvmStatic
    fun getStoresChunkedSample(client: Client, limit: Int = 25): Boolean {

        val log = client.log

        // Declared outside the handler so that every onSuccess call appends to the same list; a
        // list created inside onSuccess would hold only the current chunk.
        val stores = ArrayList<Store>()

        val handler = object : GetStores {

            override fun onSuccess(request: Request, chunk: List<Store>) {
                // Collects stores chunk by chunk until the limit is reached
                val done = (request as Chunkable).processChunks(chunk) { store, lastInChunk, _ ->
                    stores.add(store)
                    // lastInChunk is true for the final store of the current chunk, so this line
                    // is logged once per chunk.
                    if (lastInChunk) {
                        log("Done processing chunk: (%s, %d) -> %s", request.id, request.requestCode, request)
                    }
                    // The lambda's last expression decides whether to keep going. With limit 25,
                    // the 25th add makes size 25, the comparison becomes false, and collection
                    // stops.
                    stores.size < abs(limit)
                }
                // done is what processChunks returns. While it is false, this call logs only
                // per-chunk lines, and the summary waits for a later chunk.
                if (done) {
                    log("Done processing final chunk: (%s, %d) -> %s", request.id, request.requestCode, request)
                    if (stores.isEmpty()) {
                        log("No stores: %s", request)
                    }
                    else {
                        log("Got %d store(s): %s -> %s", stores.size, stores, request)
                    }
                }
            }

            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                if (request == null) {
                    log(failure.asFailureException(request), "Could not get request id for get stores: %s", failure)
                }
                else {
                    log(failure.asFailureException(request), "Could not get stores: $request -> %s", failure)
                }
            }

        }

        // 117 is the request code. The id log reads it back through request.requestCode instead of
        // repeating the literal.
        return client.configManager.requestFor(handler, 117) { request ->
            log("Got request id to get max %d stores: (%s, %d) -> %s", limit, request.id, request.requestCode, handler)
            request.process()
        }

    }

    /**
     * Sets linked to true on the handler, so the request asks for linked stores. An empty list is
     * logged as none linked.
     */
    fun getStoresLinkedSample(client: Client, requestCode: Long? = null): Boolean {

        val log = client.log

        val handler = object : GetStores {

            override val linked = true

            override fun onSuccess(request: Request, stores: List<Store>) {
                if (stores.isEmpty()) {
                    log("No linked stores: %s", request)
                }
                else {
                    log("Got %d linked store(s): %s -> %s", stores.size, stores, request)
                }
            }

            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                if (request == null) {
                    log(failure.asFailureException(request), "Could not get request id for get linked stores: %s", failure)
                }
                else {
                    log(failure.asFailureException(request), "Could not get linked stores: $request -> %s", failure)
                }
            }

        }

        return client.configManager.requestFor(handler, requestCode) { request ->
            log("Got request id for get linked stores: (%s, %s) -> %s", request.id, requestCode ?: "no code", handler)
            request.process()
        }

    }

    /**
     * Overrides no filter property on GetStores, so the handler relies on the interface's
     * defaults. It logs the returned list, or notes when the list is empty.
     */
    @JvmStatic
    fun getStoresSample(client: Client, requestCode: Long? = null): Boolean {

        val log = client.log

        val handler = object : GetStores {

            override fun onSuccess(request: Request, stores: List<Store>) {
                if (stores.isEmpty()) {
                    log("No stores: %s", request)
                }
                else {
                    log("Got %d store(s): %s -> %s", stores.size, stores, request)
                }
            }

            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                if (request == null) {
                    log(failure.asFailureException(request), "Could not get request id for get stores: %s", failure)
                }
                else {
                    log(failure.asFailureException(request), "Could not get stores: $request -> %s", failure)
                }
            }

        }

        return client.configManager.requestFor(handler, requestCode) { request ->
            log("Got request id for get stores: (%s, %s) -> %s", request.id, requestCode ?: "no code", handler)
            request.process()
        }

    }

}
