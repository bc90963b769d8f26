/*
 * Runs each configuration query of the client as a one-call sample and logs the result through a
 * matching report function. Each sample passes the client's config manager and an optional
 * protocol version to the query's static call, returns that call's Boolean, and hands the
 * callback's value and Failure to its report function along with the client's logger. Every report
 * function checks the failure first, then a missing or empty result, and returns early at each
 * step, so only one outcome line is logged per result. No state is kept between calls; the Client
 * passed in is the only shared input.
 */
package io.renbeza.client.samples

import io.renbeza.client.Capabilities
import io.renbeza.client.supportedCountries
import io.renbeza.client.supportedLanguages
import io.renbeza.client.cardApplicationIds
import io.renbeza.client.cardNames
import io.renbeza.client.cardSchemes
import io.renbeza.client.Client
import io.renbeza.client.Failure
import io.renbeza.client.Logger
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

object GetConfigCallSamples {

    @JvmStatic
    fun getCapabilitiesSample(client: Client, protocolVersion: Long? = null): Boolean {
        // The logger is read from the client once, before the call, and the callback uses that
        // same instance.
        val log = client.log
        return GetCapabilities.call(client.configManager, protocolVersion) { capabilities, failure ->
            reportCapabilities(log, client, capabilities, failure)
        }
    }

    @JvmStatic
    fun getRuntimeSample(client: Client, protocolVersion: Long? = null): Boolean {
        val log = client.log
        return GetRuntime.call(client.configManager, protocolVersion) { invalidTraits, failure ->
            reportRuntime(log, client, invalidTraits, failure)
        }
    }

    /**
     * keyType defaults to RenbezaKeyTypes.PASSWORD when the caller gives none.
     */
    @JvmStatic
    fun getRenbezaKeySample(client: Client, keyType: RenbezaKeyType = RenbezaKeyTypes.PASSWORD, protocolVersion: Long? = null): Boolean {
        val log = client.log
        return GetRenbezaKey.call(client.configManager, keyType, protocolVersion) { key, failure ->
            reportRenbezaKey(log, key, failure)
        }
    }

    @JvmStatic
    fun getStoreSample(client: Client, protocolVersion: Long? = null): Boolean {
        val log = client.log
        return GetStore.call(client.configManager, requestCode = protocolVersion) { store, failure ->
            reportConfiguredStore(log, store, failure)
        }
    }

    @JvmStatic
    fun getStoresSample(client: Client, protocolVersion: Long? = null): Boolean {
        val log = client.log
        return GetStores.call(client.configManager, requestCode = protocolVersion) { stores, failure ->
            reportStores(log, stores, failure)
        }
    }

    fun getStoresLinkedSample(client: Client, protocolVersion: Long? = null): Boolean {
        val log = client.log
        // linked = true selects the linked-stores variant of the query, and results go to
        // reportLinkedStores so the log wording says "linked".
        return GetStores.call(client.configManager, linked = true, requestCode = protocolVersion) { stores, failure ->
            reportLinkedStores(log, stores, failure)
        }
    }

    fun getStoresByQuerySample(client: Client, query: String, protocolVersion: Long? = null): Boolean {
        val log = client.log
        // The query is passed on and also echoed in every report line, so results of different
        // queries can be told apart in the log.
        return GetStores.call(client.configManager, query, requestCode = protocolVersion) { stores, failure ->
            reportStoresByQuery(log, query, stores, failure)
        }
    }

    /**
     * protocolVersion defaults to 44 here rather than null, so omitting it still sends that value;
     * the Long id goes through the storeId parameter name.
     */
    fun getStoreByIdSample(client: Client, storeId: Long, protocolVersion: Long? = 44): Boolean {
        val log = client.log
        return GetStore.call(client.configManager, storeId = storeId, requestCode = protocolVersion) { store, failure ->
            reportStoreById(log, storeId, store, failure)
        }
    }

    /**
     * protocolVersion defaults to 43 here; the String id is passed positionally, unlike the Long
     * id in getStoreByIdSample.
     */
    fun getStoreByAcquirerStoreIdSample(client: Client, storeId: String, protocolVersion: Long? = 43): Boolean {
        val log = client.log
        return GetStore.call(client.configManager, storeId, requestCode = protocolVersion) { store, failure ->
            reportStoreByAcquirerStoreId(log, storeId, store, failure)
        }
    }

    /**
     * A null capabilities is treated like a failure even when no Failure came back; in that case
     * failure?.asFailureException() gives null to the logger. Otherwise it logs the remote
     * descriptor, the client's own descriptor, readiness flags, configuration, supported actions
     * and supported values in that order.
     */
    @JvmStatic fun reportCapabilities(log: Logger, client: Client, capabilities: Capabilities?, failure: Failure?) {
        if (failure != null || capabilities == null) {
            log(failure?.asFailureException(), "Could not get capabilities"); return
        }

        // with puts the descriptor's members in scope, so appId, sdk and app resolve against
        // capabilities.descriptor.
        with (capabilities.descriptor) {
            log("Renbeza app id:             %s", appId)
            log("Renbeza app version:        %s", sdk)
            log("Renbeza sdk version:        %s", app)
        }

        // This descriptor comes from the local client manager, not from the fetched capabilities,
        // so both sides can be compared in one log.
        with (client.clientManager.descriptor) {
            log("POS app version:            %s", sdk)
            log("POS sdk version:            %s", app)
        }

        log("Renbeza descriptor:         %s", capabilities.descriptor)
        log("Renbeza compatibility:      %s", capabilities.compatibility)
        with (capabilities.readiness) {
            log("Renbeza ready:              %s", ready)
            log("Renbeza authenticated:      %s", authenticated)
            log("Renbeza configured:         %s", configured)
            log("Renbeza quarantined:        %s", quarantined)
            log("Renbeza locked:             %s", locked)
        }

        // The elvis fallbacks print "none" instead of null for anything not configured; the
        // processor line is also "none" when there is no acquirer at all.
        log("Configured acquirer:        %s", capabilities.acquirer ?: "none")
        log("Configured processor:       %s", capabilities.acquirer?.processor ?: "none")
        log("Configured terminal:        %s", capabilities.terminalId ?: "none")
        log("Configured store:           %s", capabilities.store ?: "none")

        log("Privileges:                 %s", capabilities.privileges)
        // Each entry becomes "SimpleName=value" and the list is sorted, so the output order does
        // not depend on the map: entries for PaymentTransaction and LoginRenbeza log as
        // [LoginRenbeza=…, PaymentTransaction=…].
        log("Supported actions:          %s", capabilities.supportedActions.entries.map { "${it.key.simpleName}=${it.value}" }.sorted())
        // contains only answers presence; the map lookups below give the stored value, or null
        // when the action is absent.
        log("Supports local login:       %s", capabilities.contains(LoginRenbeza::class.java))
        log("Supports local config:      %s", capabilities.contains(ConfigureRenbeza::class.java))
        log("Supports payment:           %s", capabilities.contains(PaymentTransaction::class.java))
        log("Compatibility local login:  %s", capabilities.supportedActions[LoginRenbeza::class.java])
        log("Compatibility local config: %s", capabilities.supportedActions[ConfigureRenbeza::class.java])
        log("Compatibility payment:      %s", capabilities.supportedActions[PaymentTransaction::class.java])

        // Only the values of the application-id map are logged, not its keys.
        log("Supported application ids:  %s", capabilities.supportedApplicationIds.values)
        log("Supported locales:          %s", capabilities.supportedLocales)
        log("Supported currencies:       %s", capabilities.supportedCurrencies)
        log("Supported schemes:          %s", capabilities.supportedSchemes)
        log("Default scheme:             %s", capabilities.defaultScheme ?: "none")
        log("Cancellation interval:      %s", capabilities.cancellationInterval)

        // These are extension functions imported from io.renbeza.client that compute their lists
        // from the capabilities.
        log("Supported countries:        %s", capabilities.supportedCountries())
        log("Supported languages:        %s", capabilities.supportedLanguages())

        log("All application ids:        %s", capabilities.cardApplicationIds())
        log("All card names:             %s", capabilities.cardNames())
        log("All card schemes:           %s", capabilities.cardSchemes())
    }

    /**
     * A null trait list counts as all valid, the same as an empty one; a non-empty list returns
     * early, so store readiness is only reported when no trait is invalid.
     */
    @JvmStatic fun reportRuntime(log: Logger, client: Client, invalidTraits: List<Any>?, failure: Failure?) {
        if (failure != null) {
            log(failure.asFailureException(), "Could not get runtime"); return
        }

        if (invalidTraits != null && invalidTraits.isNotEmpty()) {
            log("Got %d invalid runtime trait(s): %s", invalidTraits.size, invalidTraits); return
        } else {
            log("All runtime traits valid")
        }

        // Readiness is judged from the capabilities held by the client manager, not from this
        // call; when those are null the not-ready line prints null.
        val capabilities = client.clientManager.capabilities
        val store = capabilities?.store
        if (store != null) {
            log("Renbeza ready to process transactions in: %s", store)
        } else {
            log("Renbeza has no configured store, not ready to process transactions: %s", capabilities)
        }
    }

    /**
     * With no failure the line is logged even for a null key, and each field then prints as null.
     */
    @JvmStatic fun reportRenbezaKey(log: Logger, key: RenbezaKey?, failure: Failure?) {
        if (failure != null) {
            log(failure.asFailureException(), "Could not get Renbeza key"); return
        }

        // %tT.%<tL prints the expiry as hours:minutes:seconds.milliseconds; the < flag reuses the
        // previous argument, so expires is passed only once.
        log("Got Renbeza key for POS server side encryption: (%s, %s, %tT.%<tL) -> %s", key?.type, key?.name, key?.expires, key)
    }

    /**
     * A null store without a failure means no store is configured, which is reported as a normal
     * outcome.
     */
    @JvmStatic fun reportConfiguredStore(log: Logger, store: Store?, failure: Failure?) {
        if (failure != null) {
            log(failure.asFailureException(), "Could not get configured store"); return
        }

        if (store == null) {
            log("No configured store"); return
        }

        log("Got configured store: %s", store)
    }

    /**
     * A null list and an empty list both log "No stores".
     */
    @JvmStatic fun reportStores(log: Logger, stores: List<Store>?, failure: Failure?) {
        if (failure != null) {
            log(failure.asFailureException(), "Could not get stores"); return
        }

        if (stores != null && stores.isNotEmpty()) {
            log("Got %d store(s): %s", stores.size, stores)
        } else {
            log("No stores")
        }
    }

    @JvmStatic fun reportLinkedStores(log: Logger, stores: List<Store>?, failure: Failure?) {
        if (failure != null) {
            log(failure.asFailureException(), "Could not get linked stores"); return
        }

        if (stores != null && stores.isNotEmpty()) {
            log("Got %d linked store(s): %s", stores.size, stores)
        } else {
            log("No linked stores")
        }
    }

    /**
     * The query is put in quotes in every branch, so an empty or padded query is visible in the
     * log.
     */
    @JvmStatic fun reportStoresByQuery(log: Logger, query: String, stores: List<Store>?, failure: Failure?) {
        if (failure != null) {
            log(failure.asFailureException(), "Could not get stores matching '%s' query", query); return
        }

        if (stores != null && stores.isNotEmpty()) {
            log("Got %d store(s) matching '%s' query: %s", stores.size, query, stores)
        } else {
            log("No stores matching '%s' query", query)
        }
    }

    /**
     * The String id is quoted in each message, so an empty or whitespace id stays visible.
     */
    @JvmStatic fun reportStoreByAcquirerStoreId(log: Logger, storeId: String, store: Store?, failure: Failure?) {
        if (failure != null) {
            log(failure.asFailureException(), "Could not get store by acquirer store id: '%s'", storeId); return
        }

        if (store == null) {
            log("No such store: '%s'", storeId); return
        }

        log("Got store: '%s' -> %s", storeId, store)
    }

    /**
     * Same flow as reportStoreByAcquirerStoreId, but the numeric id is logged without quotes.
     */
    @JvmStatic fun reportStoreById(log: Logger, storeId: Long, store: Store?, failure: Failure?) {
        if (failure != null) {
            log(failure.asFailureException(), "Could not get store by store id: %s", storeId)
            return
        }

        if (store == null) {
            log("No such store: %s", storeId); return
        }

        log("Got store: %s -> %s", storeId, store)
    }

}
