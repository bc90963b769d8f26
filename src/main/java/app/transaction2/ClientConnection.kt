/*
 * Wraps one bound service connection. Requests go out through a messenger-backed channel, and each
 * send restarts an idle timer. Replies come back through the static processIncoming, which records
 * server time and turns errors, disconnects and failure envelopes into FailureException values;
 * any other valid reply is handed to parseState. parseState builds ClientCapabilities from the
 * reply, fills in defaults where fields are missing and marks each defaulted field with a bit in a
 * flag mask. It then merges the result with the previously stored capabilities, and that stored
 * value in the capabilities field is the state shared across calls.
 */
package app.transaction2

import app.dispatch2.ClientCapabilities
import app.dispatch2.ClientReadiness
import app.dispatch2.LogSink
import app.dispatch2.Failures2 as FailureChecks
import app.dispatch2.FailureImpl
import app.dispatch2.MessageFunction
import app.dispatch2.QuarantineManager
import app.bundle.BundleHelper
import keys.CapabilityKeys
import keys.ChunkKeys
import keys.DefaultPresets
import keys.EnvelopeKeys
import keys.ErrorKeys
import keys.KeyedBundleSource
import keys.PayloadKeys

import client.internal.Named
import client.internal.ServerTime
import format.Formatter2
import factory.ClientFactory
import app.model.AidImpl
import app.dispatch.ResponseTask as ConnectionTask
import app.transaction.TransactionMarshaller
import app.ipc.BundleException
import app.ipc.BundleSource
import enums.EnumOrdinals
import parsing.EnumParser
import app.ipc.ChunkRange
import app.ipc.ChunkBatch as ChunkedCollection
import app.ipc.ClientException
import app.ipc.DelayedPost
import app.ipc.DirectedOffset
import app.ipc.MessageKey
import app.ipc.MessengerClient
import app.ipc.RequestException
import app.ipc.StaleRequestException
import app.context.ActionContextImpl
import messaging.MessageFactory as RequestContext
import io.renbeza.client.ClientStickiness
import io.renbeza.client.FailureException
import io.renbeza.client.Privilege
import io.renbeza.client.Privileges
import io.renbeza.client.Tier
import io.renbeza.client.domain.Country
import io.renbeza.client.domain.Currencies
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.RenbezaTarget
import remote.RemoteBinding
import android.content.ComponentName
import android.os.IBinder
import android.os.Messenger
import android.os.PersistableBundle
import java.util.Currency
import java.util.Locale
import java.util.WeakHashMap

/**
 * One instance per bound component and binder. Field order matters, because each later field is
 * built from earlier ones: requestModule from this, requestState from requestModule, channel from
 * requestState, and idleTimer from channel.
 */
class ClientConnection(
    @JvmField val client: ClientConnector,
    @JvmField val config: TransactionMarshaller,
    @JvmField val component: ComponentName,
    @JvmField val binder: IBinder
) : LogSink, Named, RemoteBinding {

    /**
     * Serves as the messenger argument in both sendRequest and refreshRequest.
     */
    @JvmField val messenger: Messenger = Messenger(binder)
    @JvmField val requestModule: ApplicationModule = ApplicationModule(this)
    /**
     * Both casts run at construction, so a config whose primary or secondary part has another type
     * fails with ClassCastException before the object exists.
     */
    @JvmField val factory: TransactionBundles = config.primary as TransactionBundles
    @JvmField val mapper: FailureBundleCodec = config.secondary as FailureBundleCodec
    /**
     * Its version is the one stamped on new requests in createRequest, compared against replies in
     * processIncoming and shown by toString.
     */
    @JvmField val requestState: RequestContext = RequestContext(requestModule, setOf(BundleHelper.mode9, BundleHelper.mode8, BundleHelper.mode7, BundleHelper.mode6, BundleHelper.mode5, BundleHelper.mode4, BundleHelper.mode3, BundleHelper.mode2, BundleHelper.mode1))
    @JvmField val channel: MessengerClient = MessengerClient(requestState, MessageFunction(1, this))
    override fun getName(): String = channel.logTag
    /**
     * Read once from the client options at construction, so later changes to the options are not
     * reflected here; it is only used by toString.
     */
    @JvmField val stickiness: ClientStickiness = client.context.options.stickiness
    /**
     * Restarted by rescheduleIdle after each successful untagged send.
     */
    @JvmField val idleTimer: Pinger = Pinger(this, channel)

    /**
     * Null until parseState first stores a result; only parseState replaces it, and only when the
     * merged value differs.
     */
    @JvmField var capabilities: ClientCapabilities? = null
    @JvmField var released: Boolean = false

    /**
     * Disposed either when release was flagged or as soon as the channel drops, even if released
     * is still false.
     */
    override fun getDisposed(): Boolean = released || !channel.isConnected

    /** Connected while the channel to the service is. */
    override fun isConnected(): Boolean = channel.isConnected

    /**
     * With notifyClient set, builds a LOCAL-tier failure and hands it to the channel without
     * disconnecting; otherwise the whole client is disconnected. Note that createFailure takes the
     * label before detail, so message and detail are swapped relative to this signature.
     */
    fun reportError(code: Int, detail: Int, message: String, notifyClient: Boolean) {
        if (notifyClient) {
            val failure = createFailure(this, code, message, detail, Tier.LOCAL)
            channel.handleError(failure, false)
            return
        }
        client.disconnect(code, detail, message)
    }

    // --- Messaging ---

    fun sendRequest(builder: RequestBuilder, timeout: Long?, handler: (Any?, Any?, Any?) -> Any?): DirectedOffset? {
        val request = builder.build(this)
        // Falls back to a 60000 ms timeout when the caller passes null.
        val max = timeout ?: 60_000L

        val response = ReplyHandler(this, handler)
        // The delayed post carries the request, reply messenger, timeout and reply handler; a null
        // result means nothing was posted, so the idle timer is left alone.
        val return_ = Formatter2.guarded(channel, null, DelayedPost(channel, request, messenger, max, response), 7) as DirectedOffset?
        if (return_ != null) rescheduleIdle(request)
        return return_
    }

    fun refreshRequest(builder: RequestBuilder) {
        val request = builder.build(this)
        // The push type is the request config's name when present; otherwise one of two fixed
        // strings is chosen by the broadcast flag.
        val pushType = request.config?.name ?: if (request.flags.broadcast) "__d317f45ff4626baa1f6923436cb6c812__" else "__c521b957a8b79f72393cd603bed52831__"
        // The idle timer restarts only when the first element of the send result is non-null.
        if (channel.sendRequest(request, messenger, pushType).first != null) rescheduleIdle(request)
    }

    /**
     * A null request always restarts the timer; a non-null one must be an ActionContextImpl or the
     * cast throws.
     */
    fun rescheduleIdle(request: BundleSource?) {
        // tagged requests do not restart the idle timer
        if (request != null && (request as ActionContextImpl).config?.tagged == true) return
        idleTimer.restart()
    }

    fun resolveTarget(): RenbezaTarget {
        val target = client.context.options.integrator.target
        // Only the ANY target is replaced, using the pool lookup by this component's package name;
        // any explicit target is returned as is.
        return if (target != RenbezaTarget.ANY) target else ClientConnector.pool.resolve(component.packageName)
    }

    /**
     * Builds a fresh builder on each call from the config's three parts and the current request
     * version.
     */
    fun createRequest(action: MessageKey): RequestBuilder = RequestBuilder(config.primary as TransactionBundles, config.secondary as FailureBundleCodec, config.tertiary as BundleFactory, action, requestState.version)

    /**
     * True only when the registry's weak map has entries and the channel is still connected;
     * entries in a WeakHashMap can disappear once their keys are collected, so the answer may
     * change without any call here.
     */
    fun hasPendingRequests(): Boolean = !(channel.binderRegistry.secondary as WeakHashMap<*, *>).isEmpty() && channel.isConnected

    // --- Response parsing ---

    fun toFailure(response: BundleSource?): FailureImpl? {
        return if (response is KeyedBundleSource) mapper.fromBundle(
            factory.parseResponse(BundleHelper.getOptional(response.toBundle(), EnvelopeKeys.sdk) as PersistableBundle?, (response as ActionContextImpl).version, component.packageName, resolveTarget()),
            response.extras, requestState.version
        ) else null
    }

    /**
     * Returns the capabilities to use and whether they changed. Null message, disconnected client
     * or missing session id give (null, false) rather than the stored value; a missing SDK
     * envelope gives (stored, false).
     */
    fun parseState(message: BundleSource?): Pair<ClientCapabilities?, Boolean> {
        val minimum = BundleHelper.mode5
        val client = this.client
        if (message == null || !client.isConnected || client.sessionId == null) return Pair(null, false)
        if (BundleHelper.getOptional(message.toBundle(), EnvelopeKeys.sdk) == null) return Pair(capabilities, false)

        val body = BundleHelper.getOptional(message.toBundle(), EnvelopeKeys.body) as PersistableBundle?
        val compatible: Boolean? = if (body != null && !body.isEmpty) {
            try {
                BundleHelper.getOptional(body, PayloadKeys.hasCapabilities) != false
            } catch (e: Throwable) {
                null
            }
        } else null
        if (!(compatible ?: false)) return Pair(capabilities, false)

        val oldCapabilities = capabilities
        // Baseline means no capabilities were stored yet, which changes how an empty capability
        // bundle is handled below.
        val baseline = oldCapabilities == null
        val context = message as ActionContextImpl
        val version = context.version
        val raw = message.toBundle()

        // A descriptor that fails to parse throws BundleException; it is not caught here and
        // reaches processIncoming's caller.
        val parsed = factory.parseResponse(
            BundleHelper.getOptional(message.toBundle(), EnvelopeKeys.sdk) as PersistableBundle?,
            context.version, component.packageName, resolveTarget()
        ) ?: throw BundleException(version, raw, null)

        val values = BundleHelper.getOptional(raw, EnvelopeKeys.capabilities) as PersistableBundle?
        val clientId = client.sessionId

        // the first capabilities are always created, with defaults where nothing was sent
        val source: PersistableBundle? = if (values == null || values.isEmpty) {
            if (baseline) PersistableBundle() else null
        } else values

        // Any throwable while building the candidate yields null instead of propagating.
        val candidate: ClientCapabilities? = if (source == null) null else try {
            var flags: Int
            val newDevice = BundleHelper.getOptional(source, CapabilityKeys.newDevice) as Boolean?
            val authenticated = BundleHelper.getOptional(source, CapabilityKeys.authenticated) as Boolean?

            val privilegeNames = BundleHelper.getOptional(source, CapabilityKeys.privileges) as Array<*>?
            var privileges: List<Privilege>? = null
            if (privilegeNames != null) {
                val list = ArrayList<Privilege>(privilegeNames.size)
                // Each name is resolved separately; names that fail to resolve are skipped, and an
                // all-failed list counts as absent.
                for (index in 0..privilegeNames.size) {
                    try {
                        val raw = privilegeNames[index] as String?
                        list.add(ConstantCache.getConstant(Privilege::class.java, raw) as Privilege)
                    } catch (e: Throwable) {
                    }
                }
                if (list.isNotEmpty()) privileges = list
            }
            // Bit 1 marks defaulted privileges. Unless newDevice is true, the default is LOGIN
            // alone for versions at or above mode5, and LOGIN plus CONFIG below it. A new device
            // gets an empty list and no bit.
            if (privileges == null) {
                if (newDevice != true) {
                    privileges = if (version >= minimum) listOf(Privileges.LOGIN) else listOf(Privileges.LOGIN, Privileges.CONFIG)
                    flags = 1
                } else {
                    privileges = emptyList()
                    flags = 0
                }
            } else {
                flags = 0
            }
            // Below mode5, an explicitly sent list containing CONFIG also gains LOGIN unless
            // newDevice is true. For example, a sent list of CONFIG becomes CONFIG and LOGIN.
            if (flags == 0 && version < minimum && newDevice != true && privileges.contains(Privileges.CONFIG)) {
                privileges = privileges + Privileges.LOGIN
            }

            val intType = Int::class.java

            val aidBundle = BundleHelper.getOptional(source, CapabilityKeys.applicationIds) as PersistableBundle?
            var applicationIds: Collection<*>?
            if (aidBundle != null) {
                // The count comes from the "s" entry, or the bundle size when that entry is
                // absent, clamped to 0..size. For example, s=10 over 4 entries gives 4, and s=-1
                // gives 0.
                val count = (BundleHelper.getValue(aidBundle, "s", intType, null) as Int? ?: aidBundle.size()).coerceIn(0, aidBundle.size())
                val list = ArrayList<AidImpl>(count)
                applicationIds = list
                for (index in 0..count) {
                    try {
                        // Entries that convert to null or throw are skipped without failing the
                        // whole list.
                        val aid = BundleHelper.toAid(BundleHelper.getIndexed(aidBundle, index), version)
                        if (aid != null) list.add(aid)
                    } catch (e: Throwable) {
                    }
                }
                // A chunk range exists only when the size key is present. Offset defaults to 0 and
                // complete defaults to offset >= total when total is known, so offset 50 with
                // total 50 counts as complete. Truncated defaults to false, consistent to true,
                // and an order index outside values(3) falls back to 0.
                val range: ChunkRange? = run {
                    val size = BundleHelper.getOptional(aidBundle, ChunkKeys.size) as Int? ?: return@run null
                    val offset = BundleHelper.getOptional(aidBundle, ChunkKeys.offset) as Int? ?: 0
                    val total = BundleHelper.getOptional(aidBundle, ChunkKeys.total) as Int?
                    val complete = BundleHelper.getOptional(aidBundle, ChunkKeys.complete) as Boolean? ?: (total != null && offset >= total)
                    val truncated = BundleHelper.getOptional(aidBundle, ChunkKeys.truncated) as Boolean? ?: false
                    val consistent = BundleHelper.getOptional(aidBundle, ChunkKeys.consistent) as Boolean? ?: true
                    val order = (BundleHelper.getOptional(aidBundle, ChunkKeys.order) as Int?)?.let { index ->
                        try {
                            EnumOrdinals.values(3)[index]
                        } catch (e: Exception) {
                            null
                        }
                    }
                    ChunkRange(size, offset, total, truncated, complete, order ?: 0, consistent)
                }
                // With a range, the list is wrapped even when empty; without one, an empty list
                // counts as absent.
                if (range != null) {
                    applicationIds = ChunkedCollection(list, range)
                } else if (list.isEmpty()) {
                    applicationIds = null
                }
            } else {
                applicationIds = null
            }
            // Bit 2 marks defaulted application ids, which then become an empty list.
            if (applicationIds == null) {
                flags = flags or 2
                applicationIds = emptyList<Any>()
            }

            val schemeBundle = BundleHelper.getOptional(source, CapabilityKeys.schemes) as PersistableBundle?
            var schemes: Collection<*>?
            if (schemeBundle != null) {
                // Same count clamping as for application ids.
                val count = (BundleHelper.getValue(schemeBundle, "s", intType, null) as Int? ?: schemeBundle.size()).coerceIn(0, schemeBundle.size())
                val list = ArrayList<Scheme>(count)
                for (index in 0..count) {
                    try {
                        val scheme = BundleHelper.readScheme(BundleHelper.getIndexed(schemeBundle, index), version)
                        if (scheme != null) list.add(scheme)
                    } catch (e: Throwable) {
                    }
                }
                val range: ChunkRange? = run {
                    val size = BundleHelper.getOptional(schemeBundle, ChunkKeys.size) as Int? ?: return@run null
                    val offset = BundleHelper.getOptional(schemeBundle, ChunkKeys.offset) as Int? ?: 0
                    val total = BundleHelper.getOptional(schemeBundle, ChunkKeys.total) as Int?
                    val complete = BundleHelper.getOptional(schemeBundle, ChunkKeys.complete) as Boolean? ?: (total != null && offset >= total)
                    val truncated = BundleHelper.getOptional(schemeBundle, ChunkKeys.truncated) as Boolean? ?: false
                    val consistent = BundleHelper.getOptional(schemeBundle, ChunkKeys.consistent) as Boolean? ?: true
                    val order = (BundleHelper.getOptional(schemeBundle, ChunkKeys.order) as Int?)?.let { index ->
                        try {
                            EnumOrdinals.values(3)[index]
                        } catch (e: Exception) {
                            null
                        }
                    }
                    ChunkRange(size, offset, total, truncated, complete, order ?: 0, consistent)
                }
                // Follows the same rules as application ids: with a range the list is wrapped,
                // without one an empty list counts as absent.
                schemes = if (range == null) (if (list.isEmpty()) null else list) else ChunkedCollection(list, range)
            } else {
                schemes = null
            }
            if (schemes == null) {
                // Bit 8 marks defaulted schemes.
                flags = flags or 8
                schemes = emptyList<Any>()
            }

            val schemeId = BundleHelper.getOptional(source, CapabilityKeys.scheme) as Int?
            val scheme = if (schemeId != null) schemes.firstOrNull { schemeId == (it as Scheme).id } as Scheme? else null
            val terminalId = BundleHelper.getOptional(source, CapabilityKeys.terminalId) as String?
            val store = BundleHelper.readTransaction(BundleHelper.getOptional(source, CapabilityKeys.store) as PersistableBundle?, version)

            val localeTags = BundleHelper.getOptional(source, CapabilityKeys.locales) as Array<*>?
            var locales: List<Locale>? = null
            if (localeTags != null) {
                val list = ArrayList<Locale>(localeTags.size)
                for (index in 0..localeTags.size) {
                    try {
                        val tag = localeTags[index] as String?
                        val locale = try {
                            // Tags whose locale has no country are dropped: "da-DK" is kept, while
                            // "en" has an empty country and is skipped.
                            Locale.forLanguageTag(tag).takeUnless { it.country.isNullOrBlank() }
                        } catch (e: Exception) {
                            null
                        }
                        if (locale != null) list.add(locale)
                    } catch (e: Throwable) {
                    }
                }
                if (list.isNotEmpty()) locales = list
            }
            if (locales == null) {
                // Bit 4 marks defaulted locales, which fall back to the Danish and US locales.
                flags = flags or 4
                locales = listOf(Country.Denmark.locale(), Country.UnitedStatesOfAmerica.locale())
            }
            // The locale resolved from the store and locale list is appended to the supported
            // locales below when non-null.
            val locale = LocaleSupport.resolve(store, locales)

            val currencyCodes = BundleHelper.getOptional(source, CapabilityKeys.currencies) as Array<*>?
            var currencies: List<Currency>? = null
            if (currencyCodes != null) {
                val list = ArrayList<Currency>(currencyCodes.size)
                for (index in 0..currencyCodes.size) {
                    try {
                        val currency = Currencies.get(currencyCodes[index] as String?)
                        if (currency != null) list.add(currency)
                    } catch (e: Throwable) {
                    }
                }
                if (list.isNotEmpty()) currencies = list
            }
            if (currencies == null) {
                currencies = listOf(Country.Denmark.currency(), Currencies.of("EUR"))
                // Bit 0x10 marks defaulted currencies, which fall back to the Danish currency and
                // EUR.
                flags = flags or 0x10
            }

            val currency = store?.country?.currency()
            val processor = BundleHelper.readAcquirer(BundleHelper.getOptional(source, CapabilityKeys.processor) as PersistableBundle?, terminalId, version)
            val merchant = BundleHelper.readMerchant(BundleHelper.getOptional(source, CapabilityKeys.merchant) as PersistableBundle?, version)
            // With no interval sent, the default is 600000 ms, which is ten minutes.
            val cancellationInterval = BundleHelper.getOptional(source, CapabilityKeys.cancellationInterval) as Long? ?: 600000L
            val supportedLocales = if (locale == null) locales else locales + locale
            // The store country's currency is appended only when it is not already in the list.
            val supportedCurrencies = if (currency != null && !currencies.contains(currency)) currencies + currency else currencies

            ClientCapabilities(
                clientId, version, parsed, authenticated, null, processor, merchant, terminalId, store,
                cancellationInterval, flags, privileges, applicationIds, scheme, schemes, supportedLocales, supportedCurrencies
            )
        } catch (e: Throwable) {
            null
        }

        // When capabilities were stored before, the candidate is merged into them field by field
        // instead of replacing them.
        var merged: ClientCapabilities? = candidate
        if (oldCapabilities != null) {
            if (candidate != null) {
                // For each bit, if the candidate has it, the old value is used when the old also
                // has it, otherwise the candidate's; if the candidate lacks it, the candidate's
                // value is used and the bit is cleared. A merged bit survives only when both have
                // it. For example, old 0x0C with candidate 0x0A gives 0x08, with schemes taken
                // from the old capabilities.
                var flags = oldCapabilities.privilegeMask
                val privilegeSource = if (candidate.hasPrivilegeFlags(1)) {
                    if (oldCapabilities.hasPrivilegeFlags(1)) oldCapabilities else candidate
                } else {
                    flags = flags and 1.inv()
                    candidate
                }
                val privileges = privilegeSource.privileges
                val aidSource = if (candidate.hasPrivilegeFlags(2)) {
                    if (oldCapabilities.hasPrivilegeFlags(2)) oldCapabilities else candidate
                } else {
                    flags = flags and 2.inv()
                    candidate
                }
                val applicationIds = aidSource.supportedApplicationIds.values
                val schemeSource = if (candidate.hasPrivilegeFlags(8)) {
                    if (oldCapabilities.hasPrivilegeFlags(8)) oldCapabilities else candidate
                } else {
                    flags = flags and 8.inv()
                    candidate
                }
                val schemes = schemeSource.supportedSchemes
                val localeSource = if (candidate.hasPrivilegeFlags(4)) {
                    if (oldCapabilities.hasPrivilegeFlags(4)) oldCapabilities else candidate
                } else {
                    flags = flags and 4.inv()
                    candidate
                }
                var locales = localeSource.supportedLocales
                val currencySource = if (candidate.hasPrivilegeFlags(16)) {
                    if (oldCapabilities.hasPrivilegeFlags(16)) oldCapabilities else candidate
                } else {
                    flags = flags and 0x10.inv()
                    candidate
                }
                var currencies = currencySource.supportedCurrencies

                // The default scheme must still appear in the chosen scheme list; the candidate's
                // default wins over the old one.
                val scheme = schemes.firstOrNull { it == (candidate.defaultScheme ?: oldCapabilities.defaultScheme) } as Scheme?
                val store = candidate.store ?: oldCapabilities.store
                val currency = store?.country?.currency()
                val locale = LocaleSupport.resolve(store, locales)

                if (locale != null && !locales.contains(locale)) locales = locales + locale
                if (currency != null && !currencies.contains(currency)) currencies = currencies + currency

                // Nullable fields fall back to the old values, while client id, config, descriptor
                // and cancellation interval always come from the candidate.
                merged = ClientCapabilities(
                    candidate.clientId, candidate.config, candidate.descriptor,
                    candidate.authenticated ?: oldCapabilities.authenticated,
                    candidate.locked ?: oldCapabilities.locked,
                    candidate.acquirer ?: oldCapabilities.acquirer,
                    candidate.paymentServiceProvider ?: oldCapabilities.paymentServiceProvider,
                    candidate.terminalId ?: oldCapabilities.terminalId,
                    store, candidate.cancellationInterval, flags, privileges, applicationIds, scheme, schemes, locales, currencies
                )
                // An equal result keeps the old instance, so the change check below sees no
                // change.
                if (merged == oldCapabilities) merged = oldCapabilities
            } else {
                // A candidate that failed to build leaves the stored capabilities untouched.
                merged = oldCapabilities
            }
        }

        val now = System.currentTimeMillis()
        // On this path merged is never null: a null candidate either keeps the old value or, with
        // no old value, leaves both null. New capabilities get their cached readiness cleared and
        // their creation time set before being stored.
        if (oldCapabilities != merged) {
            if (merged != null) {
                merged.cachedReadiness = null
                merged.createdAt = now
            }
            capabilities = merged

            val readiness: ClientReadiness? = oldCapabilities?.readiness
            // The new readiness is only compared when an old one existed; otherwise both sides are
            // null and count as the same.
            val newReadiness: ClientReadiness? = if (readiness != null && merged != null) merged.readiness else null
            val same = readiness == newReadiness
            val logger = client.logger
            // Logs at level 4 when the merged capabilities are configured and the readiness either
            // stayed the same or is not explicitly not-ready; otherwise at level 5.
            val level = if (merged != null && merged.readiness.configured && (same || !(newReadiness != null && !newReadiness.ready))) 4 else 5
            if (logger != null && logger.isEnabled(level)) {
                val entry = if (!same) {
                    logger.warnWith("Capabilities and readiness updated: %s -> %s", merged, newReadiness)
                } else {
                    logger.warnWith("Capabilities: %s", merged)
                }
                if (entry != null) logger.withSpan(logger.tagName, level, entry)
                else if (entry != null) logger.logAt(level, entry, logger.tagName)
            }
            return Pair(merged, true)
        }
        // Even with no change, the old capabilities get their cached readiness cleared and their
        // creation time refreshed.
        if (oldCapabilities != null) {
            oldCapabilities.cachedReadiness = null
            oldCapabilities.createdAt = now
        }
        return Pair(oldCapabilities, false)
    }

    override fun toString(): String {
        val sessionId = client.sessionId
        val version = requestState.version
        val pending = hasPendingRequests()
        return Formatter2.describe(this, "ClientConnection", arrayOf(sessionId, version, component, stickiness, client, pending), false)
    }

    companion object {
        /**
         * Updates the stored server time from any reply, then classifies the reply and cause. It
         * returns null when the reply was consumed normally, and otherwise the failure to surface;
         * only some paths also pass the failure to client.handleFailure.
         */
        @JvmStatic fun processIncoming(connection: ClientConnection, log: String, response: BundleSource?, cause: Exception?): FailureException? {
            val factory = connection.factory
            val request = connection.requestState
            val client = connection.client
            val context = client.context

            if (response != null) {
                val envelope = BundleHelper.getOptional(response.toBundle(), EnvelopeKeys.time) as PersistableBundle?

                val version = request.version
                val logger = factory.log

                // older versions send no source and carry the server time under the time key
                val time: ServerTime? = if (envelope != null && !envelope.isEmpty) {
                    try {
                        if (version >= BundleHelper.mode3) {
                            val source = BundleHelper.getOptional(envelope, ErrorKeys.source) as String?
                            val sent = BundleHelper.getOptional(envelope, ErrorKeys.time) as? Long
                            ServerTime(source ?: "N/A", sent ?: 0L, (BundleHelper.getRequired(envelope, ErrorKeys.reference, version) as Number).toLong())
                        } else {
                            val source = BundleHelper.getRequired(envelope, ErrorKeys.time, version)
                            val reference = (BundleHelper.getRequired(envelope, ErrorKeys.reference, version) as Number).toLong()
                            ServerTime(source as String, reference, System.currentTimeMillis())
                        }
                    } catch (e: Throwable) {
                        logger?.logFull(6, e, "__36e1917b436a38ed97895f70c6558f36b8e0eab23f2bf2ccf9cc042047a3d37e__%s__0ac9a58383cf4c1e2ca3db35edf56e4f__%s", envelope, e)
                        null
                    }
                } else null

                if (time != null) {
                    val serverTime = time.time
                    val localTime = System.currentTimeMillis()

                    // The reply's own version, not the request version, decides which value is
                    // treated as the remote send time.
                    val remoteReference = if ((response as ActionContextImpl).version >= BundleHelper.mode3) time.reference else serverTime

                    // For example, a local time of 10000 and a remote time of 8000 give a drift of
                    // 2000 ms, which exceeds 1500 and is logged as a level-5 warning when that
                    // level is enabled.
                    val drift = localTime - remoteReference
                    val clientLogger = context.logger
                    val stale = drift > 1500L
                    if (clientLogger != null) {
                        val out = clientLogger.logger
                        if (stale && out.isEnabled(5)) {
                            val entry = out.warnWith("Incoming message is ~%dms old: %s << %s -> %s", drift, Formatter2.formatTime(remoteReference), Formatter2.formatTime(localTime), response)
                            if (entry != null) clientLogger.withSpan(out.tagName, 5, entry)
                            else if (entry != null) clientLogger.logAt(5, entry, out.tagName)
                        }
                    }

                    var updated: ServerTime = time
                    // A zero server time keeps the previous source and time and only takes the new
                    // reference; the previous instance itself is reused when the references match.
                    if (serverTime == 0L) {
                        val previous = context.environmentHolder
                        if (previous != null) {
                            val reference = time.reference
                            updated = if (reference == previous.reference) previous else ServerTime(previous.source, previous.time, reference)
                        }
                    }
                    context.environmentHolder = updated
                }
            }

            val fatal: FailureException?
            if (cause is ClientException) {
                var failure = cause.cause as? FailureException
                if (failure == null) {
                    val reason = cause.cause
                    failure = ClientFactory.toFailure(reason ?: "stopped by ${if (cause.retryable) Tier.REMOTE else Tier.LOCAL}", null, null).asFailureException(null)
                }
                fatal = failure
            } else {
                // A stale-request cause skips the checks below and goes straight to handleFailure.
                if (cause !is StaleRequestException) {
                    if (cause is RequestException) {
                        val failed = cause.request
                        if (failed != null) {
                            val options = (failed as ActionContextImpl).config
                            // A request exception whose request config is enabled returns its
                            // failure without notifying the client; any other request exception
                            // falls through to handleFailure.
                            if (options != null && options.enabled) return ClientFactory.toFailure(cause, null, null).asFailureException(null)
                        }
                    } else if (cause == null) {
                        val prefix: String
                        // With no cause, a missing reply is labelled "no " and a non-zero status
                        // "invalid ", each with code 470 and the given log text appended.
                        if (response == null) {
                            prefix = "no "
                        } else {
                            val message = response as ActionContextImpl
                            if (message.status == 0) {
                                // A reply carrying a different version than the current request,
                                // while the client is connected, is handed to handleFailure as
                                // stale.
                                if (message.version != request.version && client.isConnected) {
                                    return client.handleFailure(ClientFactory.toFailure(StaleRequestException(response), null, null).asFailureException(null), null, false)
                                }
                                // A disconnect reply becomes a code-490 failure. A remote detail
                                // code of 78 is labelled "logout" and any other remote detail
                                // "remotely evicted"; with no remote failure, detail 76 labelled
                                // "remotely disconnected" is used.
                                if (message.key == DefaultPresets.disconnect) {
                                    val remote = connection.toFailure(response)
                                    val failure = if (remote != null) {
                                        val evicted = remote.detailedCode == 78
                                        FailureImpl(null, null, null,
                                            490,
                                            remote.detailedCode, 0,
                                            remote.origin,
                                            if (evicted) "logout" else "remotely evicted",
                                            remote.asFailureException(null), 0
                                        )
                                    } else {
                                        FailureImpl(null, null, null,
                                            490,
                                            76, 0,
                                            Tier.REMOTE,
                                            "remotely disconnected", null, 0
                                        )
                                    }
                                    return failure.asFailureException(null)
                                }
                                if (response is KeyedBundleSource) {
                                    if (response.extras != null) {
                                        // A status code of 1 in the body drops the message
                                        // silently.
                                        if (factory.readStatusCode(BundleHelper.getOptional(response.toBundle(), EnvelopeKeys.body) as PersistableBundle?) == 1) {
                                            // ignore illegal messages without interrupting
                                            return null
                                        }
                                        val remote = connection.toFailure(response)
                                        if (remote != null) {
                                            val failure = remote.asFailureException(null)
                                            // Quarantine is always applied to the decoded failure,
                                            // but the client is notified only when
                                            // updateDetailFlag returns true; the failure is
                                            // returned either way.
                                            QuarantineManager.enforceQuarantine(failure.failure as FailureImpl, connection.capabilities)
                                            if (FailureChecks.updateDetailFlag(remote, null)) client.handleFailure(failure, null, false)
                                            return failure
                                        }
                                        // Extras that do not decode into a failure still produce a
                                        // generic code-450 failure.
                                        return createFailure(connection, 450, "remote failure")
                                    }
                                }
                                // Everything else is treated as a capability update. When
                                // parseState reports a change, a task with the current
                                // capabilities is posted to the client handler; a BundleException
                                // from parseState propagates from here.
                                val state = connection.parseState(response)
                                val current = state.first
                                if (state.second) context.clientManager.postToHandler(context.options.clientHandler, 25, ConnectionTask(connection, current, 2) as (Any) -> Unit)
                                return null
                            }
                            prefix = "invalid "
                        }
                        return createFailure(connection, 470, prefix + log)
                    }
                }
                // Any remaining cause goes to client.handleFailure, and its result is returned.
                fatal = client.handleFailure(cause, null, false)
            }

            return fatal
        }

        /**
         * Defaults to detail 0 and the REMOTE tier, and always passes false as the last argument
         * to the client's createFailure.
         */
        @JvmStatic @JvmOverloads fun createFailure(connection: ClientConnection, code: Int, label: String, detail: Int = 0, tier: Tier = Tier.REMOTE): FailureException = connection.client.createFailure(code, label, detail, tier, false)
    }
}
