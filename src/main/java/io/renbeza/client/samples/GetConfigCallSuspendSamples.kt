/*
 * Runs suspend configuration requests on a Client and logs their results, in two styles. In the
 * first, call is made on the client's configManager and failures are caught as FailureException.
 * In the second, callCatching is made on the Client itself, and its result is destructured into a
 * value and a failure that is non-null when the request failed. Each sample first aliases the
 * client's log function, then logs the outcome. When a throwable or failure error is at hand, it
 * is passed as the leading argument ahead of the format string. The samples share no state and
 * need no particular call order.
 */
package io.renbeza.client.samples

import kotlin.collections.sorted
import io.renbeza.client.Capabilities
import io.renbeza.client.Client
import io.renbeza.client.FailureException
import io.renbeza.client.RenbezaKey
import io.renbeza.client.RenbezaKeyType
import io.renbeza.client.RenbezaKeyTypes
import io.renbeza.client.cardApplicationIds
import io.renbeza.client.cardNames
import io.renbeza.client.cardSchemes
import io.renbeza.client.component1
import io.renbeza.client.component2
import io.renbeza.client.config.ConfigureRenbeza
import io.renbeza.client.config.GetCapabilities
import io.renbeza.client.config.GetRuntime
import io.renbeza.client.config.GetRenbezaKey
import io.renbeza.client.config.GetStore
import io.renbeza.client.config.GetStores
import io.renbeza.client.config.LoginRenbeza
import io.renbeza.client.config.call
import io.renbeza.client.config.callCatching
import io.renbeza.client.domain.Store
import io.renbeza.client.supportedCountries
import io.renbeza.client.supportedLanguages
import io.renbeza.client.transaction.PaymentTransaction

/**
 * Groups the samples as stateless suspend functions, so each must be called from a coroutine with
 * an already built Client.
 */
object GetConfigCallSuspendSamples {

    /**
     * Get [Store]s and demonstrate client
     * errors handling.
     */
    suspend fun getStoresSample(c: Client) {
        // The local alias keeps the log calls short; it is used both as l(format, args) and as
        // l(throwable, format, args).
        val l = c.log

        try {
            // Without a query or linked flag, this asks for every store, and the result is used as
            // a non-null list.
            val o = GetStores.call(c.configManager)
            when {
                o.isNotEmpty() -> l("Got %d store(s): %s", o.size, o)
                else -> l("No stores")
            }
        } catch (e: FailureException) {
            // The request id from the failure is logged so a failed call can be matched with its
            // request.
            l(e, "Could not get stores: %s", e.failure.requestId)
        }
    }

    /**
     * Get [Store]s that match the specified [query] and demonstrate client
     * errors handling.
     */
    suspend fun getStoresByQuerySample(c: Client, query: String) {
        val l = c.log

        try {
            // The query is passed positionally after the config manager, and it is repeated in
            // every log line so the output shows what was searched.
            val o = GetStores.call(c.configManager, query)
            when {
                o.isNotEmpty() -> l("Got %d store(s) matching '%s' query: %s", o.size, query, o)
                else -> l("No stores matching '%s' query", query)
            }
        } catch (e: FailureException) {
            l(e, "Could not get stores matching '%s' query: %s", query, e.failure.requestId)
        }
    }

    /**
     * Get only the linked [Store]s and demonstrate client
     * errors handling.
     */
    suspend fun getStoresLinkedSample(c: Client) {
        val l = c.log

        try {
            // The named linked argument narrows the result to linked stores while leaving any
            // other parameters at their defaults.
            val o = GetStores.call(c.configManager, linked = true)
            when {
                o.isNotEmpty() -> l("Got %d linked store(s): %s", o.size, o)
                else -> l("No linked stores")
            }
        } catch (e: FailureException) {
            l(e, "Could not get linked stores: %s", e.failure.requestId)
        }
    }

    /**
     * Get [Store]s that match the specified [query].
     */
    suspend fun getStoresByQueryOutcomeSample(c: Client, query: String) {
        val l = c.log

        // The pair is split through the imported component1 and component2, so o is the store list
        // and f is the failure. Here callCatching takes the Client rather than its configManager.
        val (o, f) = GetStores.callCatching(c, query)
        when {
            // The failure is checked first, so a failed call never reaches the store branches.
            // This message carries only the error and omits the request id, unlike the other
            // outcome samples.
            f != null -> l(f.error, "Could not get stores matching '%s' query", query)
            // isNullOrEmpty smart casts o to non-null in this branch, which is what allows o.size.
            // A null list without a failure falls through to the "No stores" branch.
            !o.isNullOrEmpty() -> l("Got %d store(s) matching '%s' query: %s", o.size, query, o)
            else -> l("No stores matching '%s' query", query)
        }
    }

    /**
     * Get only the linked [Store]s.
     */
    suspend fun getStoresLinkedOutcomeSample(c: Client) {
        val l = c.log

        // As in the query variant, only linked is named, and the value and failure come back in
        // one destructured pair.
        val (o, f) = GetStores.callCatching(c, linked = true)
        when {
            f != null -> l(f.error, "Could not get linked stores: %s", f.requestId)
            !o.isNullOrEmpty() -> l("Got %d linked store(s): %s", o.size, o)
            else -> l("No linked stores")
        }
    }

    /**
     * Get all [Store]s.
     */
    suspend fun getStoresOutcomeSample(c: Client) {
        val l = c.log

        val (o, f) = GetStores.callCatching(c)
        when {
            f != null -> l(f.error, "Could not get stores: %s", f.requestId)
            // If both o and f are null, neither branch matches and the result is reported as "No
            // stores".
            !o.isNullOrEmpty() -> l("Got %d store(s): %s", o.size, o)
            else -> l("No stores")
        }
    }

    /**
     * Get [Store] that matches the
     * specified [acquirerStoreId] and
     * demonstrate client errors handling.
     */
    suspend fun getStoreByAcquirerStoreIdSample(c: Client, acquirerStoreId: String) {
        val l = c.log

        try {
            // A store is looked up by its acquirer-side id; a null result means no match rather
            // than a failure.
            val o = GetStore.call(c.configManager, acquirerStoreId = acquirerStoreId)
            when {
                o != null -> l("Got store: '%s' -> %s", acquirerStoreId, o)
                else -> l("No such store: '%s'", acquirerStoreId)
            }
        } catch (e: FailureException) {
            // Unlike the other catch blocks, this one logs the searched id instead of the request
            // id.
            l(e, "Could not get store by acquirer store id: '%s'", acquirerStoreId)
        }
    }

    /**
     * Get [Store] described by given [storeId] and
     * demonstrate client errors handling.
     */
    suspend fun getStoreByIdSample(c: Client, storeId: Long): Store? {
        val l = c.log

        try {
            // The numeric storeId is passed by name, so it cannot be confused with the acquirer
            // store id parameter.
            val o = GetStore.call(c.configManager, storeId = storeId)
            when {
                o != null -> l("Got store: %s -> %s", storeId, o)
                else -> l("No such store: %s", storeId)
            }
            // The store is returned from inside the try. The caller receives null both when no
            // store matched and, through the catch below, when the call failed.
            return o
        } catch (e: FailureException) {
            l(e, "Could not get store by store id: %s", storeId)
            return null
        }
    }

    /**
     * Get the configured [Store] and demonstrate
     * client errors handling.
     */
    suspend fun getStoreSample(c: Client) {
        val l = c.log

        try {
            // With no id given, the request asks for the store currently configured, and it may
            // return null.
            val o = GetStore.call(c.configManager)
            when {
                o != null -> l("Got configured store: %s", o)
                else -> l("No configured store")
            }
        } catch (e: FailureException) {
            l(e, "Could not get configured store: %s", e.failure.requestId)
        }
    }

    /**
     * Get [Store] that matches the
     * specified [acquirerStoreId].
     */
    suspend fun getStoreByAcquirerStoreIdOutcomeSample(c: Client, acquirerStoreId: String) {
        val l = c.log

        val (o, f) = GetStore.callCatching(c, acquirerStoreId = acquirerStoreId)
        when (o) {
            // A failure and a missing store both land in this branch with the same message. They
            // differ only in whether f?.error supplies a throwable.
            null -> l(f?.error, "No such store: '%s'", acquirerStoreId)
            else -> l("Got store: '%s' -> %s", acquirerStoreId, o)
        }
    }

    /**
     * Get [Store] described by given [storeId].
     */
    suspend fun getStoreByIdOutcomeSample(c: Client, storeId: Long) {
        val l = c.log

        // As with the acquirer id variant, the check is on o alone, so a failure is reported as
        // "No such store" with its error attached.
        val (o, f) = GetStore.callCatching(c, storeId = storeId)
        when (o) {
            null -> l(f?.error, "No such store: %s", storeId)
            else -> l("Got store: %s -> %s", storeId, o)
        }
    }

    /**
     * Get the configured [Store].
     */
    suspend fun getStoreOutcomeSample(c: Client) {
        val l = c.log

        val (o, f) = GetStore.callCatching(c)
        when {
            // In this variant the failure is tested before the value, so a failure gets its own
            // message with the request id.
            f != null -> l(f.error, "Could not get configured store: %s", f.requestId)
            o != null -> l("Got configured store: %s", o)
            else -> l("No configured store")
        }
    }

    /**
     * Get [Capabilities] and log them, demonstrating
     * client errors handling.
     */
    suspend fun getCapabilitiesSample(c: Client) {
        val l = c.log

        try {
            val cap = GetCapabilities.call(c.configManager)
            // d holds the descriptor reported in the fetched capabilities, while pd below comes
            // from the client's own manager. The two are logged side by side for comparison.
            val d = cap.descriptor
            val pd = c.clientManager.descriptor
            // Readiness groups the flags for ready, authenticated, configured, quarantined and
            // locked, and each is logged separately below.
            val r = cap.readiness
            l("Renbeza app id:             %s", d.appId)
            l("Renbeza app version:        %s", d.app)
            l("Renbeza sdk version:        %s", d.sdk)
            l("POS app version:            %s", pd.app)
            l("POS sdk version:            %s", pd.sdk)
            l("Renbeza descriptor:         %s", d)
            l("Renbeza compatibility:      %s", cap.compatibility)
            l("Renbeza ready:              %s", r.ready)
            l("Renbeza authenticated:      %s", r.authenticated)
            l("Renbeza configured:         %s", r.configured)
            l("Renbeza quarantined:        %s", r.quarantined)
            l("Renbeza locked:             %s", r.locked)
            l("Configured acquirer:        %s", cap.acquirer ?: "none")
            // This logs "none" both when there is no acquirer and when the acquirer has no
            // processor, because the elvis operator covers the whole safe-call chain.
            l("Configured processor:       %s", cap.acquirer?.processor ?: "none")
            l("Configured terminal:        %s", cap.terminalId ?: "none")
            l("Configured store:           %s", cap.store ?: "none")
            l("Privileges:                 %s", cap.privileges)
            // Each supported action becomes "SimpleName=value", e.g. the LoginRenbeza class mapped
            // to value v gives "LoginRenbeza=v", before the list is sorted.
            l("Supported actions:          %s", cap.supportedActions.map { it.key.simpleName + "=" + it.value }.sorted())
            // contains answers only whether an action class is supported. The three lookups after
            // it print the value mapped to that class, which is null when the class is not a key.
            l("Supports local login:       %s", cap.contains(LoginRenbeza::class.java))
            l("Supports local config:      %s", cap.contains(ConfigureRenbeza::class.java))
            l("Supports payment:           %s", cap.contains(PaymentTransaction::class.java))
            l("Compatibility local login:  %s", cap.supportedActions[LoginRenbeza::class.java])
            l("Compatibility local config: %s", cap.supportedActions[ConfigureRenbeza::class.java])
            l("Compatibility payment:      %s", cap.supportedActions[PaymentTransaction::class.java])
            // Only the values of the application id map are logged; its keys are dropped.
            l("Supported application ids:  %s", cap.supportedApplicationIds.values)
            l("Supported locales:          %s", cap.supportedLocales)
            l("Supported currencies:       %s", cap.supportedCurrencies)
            l("Supported schemes:          %s", cap.supportedSchemes)
            l("Default scheme:             %s", cap.defaultScheme ?: "none")
            l("Cancellation interval:      %s", cap.cancellationInterval)
            // These are extension functions imported from the client package. They derive their
            // lists from the capabilities rather than reading a single field.
            l("Supported countries:        %s", cap.supportedCountries())
            l("Supported languages:        %s", cap.supportedLanguages())
            l("All application ids:        %s", cap.cardApplicationIds())
            l("All card names:             %s", cap.cardNames())
            l("All card schemes:           %s", cap.cardSchemes())
        } catch (e: FailureException) {
            l(e, "Could not get capabilities: %s", e.failure.requestId)
        }
    }

    /**
     * Get [Capabilities] and log them, also when
     * they could not be fetched.
     */
    suspend fun getCapabilitiesOutcomeSample(c: Client) {
        val l = c.log

        val (cap, f) = GetCapabilities.callCatching(c)
        // A failure is logged but does not stop the method. Every following line still runs,
        // printing null or "none" for each missing field.
        if (f != null) l(f.error, "Could not get capabilities: %s", f.requestId)
        // With cap null, d and r are null too, so each descriptor and readiness line prints null.
        // Only the POS lines from pd keep real values.
        val d = cap?.descriptor
        val pd = c.clientManager.descriptor
        val r = cap?.readiness
        l("Renbeza app id:             %s", d?.appId)
        l("Renbeza app version:        %s", d?.app)
        l("Renbeza sdk version:        %s", d?.sdk)
        l("POS app version:            %s", pd.app)
        l("POS sdk version:            %s", pd.sdk)
        l("Renbeza descriptor:         %s", d)
        l("Renbeza compatibility:      %s", cap?.compatibility)
        l("Renbeza ready:              %s", r?.ready)
        l("Renbeza authenticated:      %s", r?.authenticated)
        l("Renbeza configured:         %s", r?.configured)
        l("Renbeza quarantined:        %s", r?.quarantined)
        l("Renbeza locked:             %s", r?.locked)
        l("Configured acquirer:        %s", cap?.acquirer ?: "none")
        l("Configured processor:       %s", cap?.acquirer?.processor ?: "none")
        l("Configured terminal:        %s", cap?.terminalId ?: "none")
        l("Configured store:           %s", cap?.store ?: "none")
        l("Privileges:                 %s", cap?.privileges)
        // The safe call skips sorted entirely when cap is null, so the logged value is then null.
        l("Supported actions:          %s", cap?.supportedActions?.map { it.key.simpleName + "=" + it.value }?.let { it.sorted() })
        // Comparing with true turns the null from a missing cap into false, so these three lines
        // always print a boolean.
        l("Supports local login:       %s", cap?.contains(LoginRenbeza::class.java) == true)
        l("Supports local config:      %s", cap?.contains(ConfigureRenbeza::class.java) == true)
        l("Supports payment:           %s", cap?.contains(PaymentTransaction::class.java) == true)
        l("Compatibility local login:  %s", cap?.supportedActions?.get(LoginRenbeza::class.java))
        l("Compatibility local config: %s", cap?.supportedActions?.get(ConfigureRenbeza::class.java))
        l("Compatibility payment:      %s", cap?.supportedActions?.get(PaymentTransaction::class.java))
        l("Supported application ids:  %s", cap?.supportedApplicationIds?.values)
        l("Supported locales:          %s", cap?.supportedLocales)
        l("Supported currencies:       %s", cap?.supportedCurrencies)
        l("Supported schemes:          %s", cap?.supportedSchemes)
        l("Default scheme:             %s", cap?.defaultScheme ?: "none")
        l("Cancellation interval:      %s", cap?.cancellationInterval)
        // Calling these on cap, which may be null here, compiles only because the imported
        // extensions accept a nullable receiver.
        l("Supported countries:        %s", cap.supportedCountries())
        l("Supported languages:        %s", cap.supportedLanguages())
        l("All application ids:        %s", cap.cardApplicationIds())
        l("All card names:             %s", cap.cardNames())
        l("All card schemes:           %s", cap.cardSchemes())
    }

    /**
     * Get the runtime traits and log the invalid ones, if any.
     */
    suspend fun getRuntimeOutcomeSample(c: Client) {
        val l = c.log

        // The runtime result is a collection of the traits judged invalid, so an empty result
        // counts as success.
        val (o, f) = GetRuntime.callCatching(c)
        when {
            f != null -> l(f.error, "Could not get runtime: %s", f.requestId)
            !o.isNullOrEmpty() -> l("Got %d invalid runtime trait(s): %s", o.size, o)
            else -> {
                l("All runtime traits valid")
                // The capabilities are read from the client manager, not fetched, and may be null.
                // In that case r is null too, and the message prints cap as null.
                val cap = c.clientManager.capabilities
                val r = cap?.store
                // Without a configured store the log reports Renbeza as not ready to process
                // transactions, even when all runtime traits are valid.
                when (r) {
                    null -> l("Renbeza has no configured store, not ready to process transactions: %s", cap)
                    else -> l("Renbeza ready to process transactions in: %s", r)
                }
            }
        }
    }

    /**
     * Get the runtime traits and demonstrate client
     * errors handling.
     */
    suspend fun getRuntimeSample(c: Client) {
        val l = c.log

        try {
            // call returns a non-null collection, so isNotEmpty can be used directly, without the
            // null handling of the outcome variant.
            val o = GetRuntime.call(c.configManager)
            when {
                o.isNotEmpty() -> l("Got %d invalid runtime trait(s): %s", o.size, o)
                else -> {
                    l("All runtime traits valid")
                    // This repeats the store check from the outcome sample. Only a valid runtime
                    // with a store present is logged as ready.
                    val cap = c.clientManager.capabilities
                    val r = cap?.store
                    when (r) {
                        null -> l("Renbeza has no configured store, not ready to process transactions: %s", cap)
                        else -> l("Renbeza ready to process transactions in: %s", r)
                    }
                }
            }
        } catch (e: FailureException) {
            l(e, "Could not get runtime: %s", e.failure.requestId)
        }
    }

    /**
     * Get the [RenbezaKey] of the given [type] for
     * POS server side encryption.
     */
    suspend fun getRenbezaKeyOutcomeSample(c: Client, type: RenbezaKeyType = RenbezaKeyTypes.PASSWORD) {
        val l = c.log

        // If type is not given, it defaults to RenbezaKeyTypes.PASSWORD.
        val (o, f) = GetRenbezaKey.callCatching(c, type)
        // The else branch runs whenever there is no failure, and the safe calls still guard
        // against a null key.
        when {
            f != null -> l(f.error, "Could not get Renbeza key: %s", f.requestId)
            else -> l(
                "Got Renbeza key for POS server side encryption: (%s, %s, %tT.%<tL) -> %s",
                o?.type,
                o?.name,
                o?.expires,
                o
            )
        }
    }

    /**
     * Get the [RenbezaKey] of the given [type] for
     * POS server side encryption and demonstrate
     * client errors handling.
     */
    suspend fun getRenbezaKeySample(c: Client, type: RenbezaKeyType = RenbezaKeyTypes.PASSWORD) {
        val l = c.log

        try {
            // call yields a non-null key here, so its fields are read without safe calls.
            val o = GetRenbezaKey.call(c.configManager, type)
            // %tT formats expires as hours, minutes and seconds, and %<tL reuses that same
            // argument for milliseconds. An expiry at 14:05:09.123 prints as 14:05:09.123.
            l(
                "Got Renbeza key for POS server side encryption: (%s, %s, %tT.%<tL) -> %s",
                o.type,
                o.name,
                o.expires,
                o
            )
        } catch (e: FailureException) {
            l(e, "Could not get Renbeza key: %s", e.failure.requestId)
        }
    }
}
