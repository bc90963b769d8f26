/*
 * Wraps the client owned by a RequestView and exposes it as a ClientManager. Request lookups go to
 * that view, connection state and capabilities come from ConnectionState, and background work goes
 * through Dispatcher. The client counts as disposed as soon as ClientFactory holds any other
 * client, checked under the ClientFactory lock. withOptions checks the new integrator with
 * validateIntegrator, tears this client down through releaseAll when any option differs, and then
 * gets a client from ClientFactory. If the old client was connected before the teardown, it
 * connects the new one.
 */
package app.dispatch2

import android.app.Activity
import client.internal.ProxyCall as ClientProbe
import client.internal.ClientSupport
import app.transaction2.ClientConnector
import events.EventPump
import factory.ClientFactory
import format.Formatter2 as Formatter
import io.renbeza.client.CallerCallback
import io.renbeza.client.Capabilities
import io.renbeza.client.Client
import io.renbeza.client.ClientManager
import io.renbeza.client.ClientOptions
import io.renbeza.client.Entity
import io.renbeza.client.Logger
import io.renbeza.client.Processed
import io.renbeza.client.Request
import io.renbeza.client.Requests
import io.renbeza.client.domain.Integrator
import io.renbeza.client.domain.IntegratorEnvironment
import io.renbeza.client.domain.RenbezaTarget
import io.renbeza.client.domain.component1
import io.renbeza.client.domain.component2
import io.renbeza.client.domain.component3
import io.renbeza.client.domain.component4
import io.renbeza.client.domain.component5
import app.transaction.SupportUtils as ConnectionState
import app.action.FailureHandler2
import java.util.concurrent.TimeUnit

class ClientManagerImpl(
    val handler: RequestView,
) : ClientManager, Requests {

    override val client: RenbezaClient = handler.owner

    // Snapshot of the configured integrator, holding its own copy of the secret.
    @JvmField
    val integrator: Integrator = client.options.integrator.let {
        Integrator(it.id, it.merchant, it.secret.copyOf(), ClientSupport.withAndroidId(it.environment, null), it.target)
    }

    override val minAppVersion: String = Versions.V1_3_2.toString()

    /**
     * The lazy values use ClientLazyFactory kinds 2, 0, 1 and 3; this one and connectionLazy use
     * the synchronized default mode, while the connector and the extras use NONE and so are not
     * guarded against concurrent first access.
     */
    private val descriptorLazy = lazy(ClientLazyFactory(this, 2))

    /** The activity resolver (kind 0), read by TransactionBundles. */
    @JvmField
    val connectionLazy = lazy(ClientLazyFactory(this, 0))

    val eventPump = EventPump(client)

    val trackedActivity = ActivityTracker(client)

    /** The delayed request completions and the background count of this client's requests. */
    @JvmField
    val registry = ClientRegistry(this)

    /**
     * The same object as registry, under a second name.
     */
    @JvmField
    val timers = registry

    /** Whether the app is resumed, read when log entries are written; see VisibilityFormat. */
    @JvmField
    val visibility: java.util.function.Supplier<Boolean?> = java.util.function.Supplier { trackedActivity.isResumed }

    private val connectorLazy = lazy(LazyThreadSafetyMode.NONE, ClientLazyFactory(this, 1))

    @JvmField val extrasLazy = lazy(LazyThreadSafetyMode.NONE, ClientLazyFactory(this, 3))

    override fun processed(requestId: String): Processed? = handler.processed(requestId)

    override fun requested(requestId: String): Request? = handler.requested(requestId)

    override fun processed(): List<Processed> = handler.processed() as List<Processed>

    override fun requested(): List<Request> = handler.requested() as List<Request>

    /**
     * Returns null when the given integrator is accepted, otherwise a failure whose detail code is
     * the first matching case below, with title + 70 as its title value.
     */
    fun validateIntegrator(
        id: String?,
        merchant: String?,
        secret: IntArray,
        environment: IntegratorEnvironment,
        target: RenbezaTarget?,
        title: Int,
    ): FailureImpl? {
        val options = client.options
        val integrator = options.integrator
        val currentTarget = integrator.target
        // A null target means the currently configured target.
        val requestedTarget = target ?: currentTarget
        // null when only one side targets ANY, otherwise whether both targets match
        val sameTarget: Boolean? = when (currentTarget) {
            RenbezaTarget.ANY -> if (requestedTarget != RenbezaTarget.ANY) null else true
            else -> if (requestedTarget == RenbezaTarget.ANY) null else currentTarget == requestedTarget
        }
        val failure: Int? = when {
            disposed -> 10
            id.isNullOrBlank() -> 11
            merchant.isNullOrBlank() -> 12
            secret.isEmpty() -> 13
            merchant != integrator.merchant -> 22
            ClientSupport.withAndroidId(environment, options.application) != integrator.environment -> 23
            // For the same target, the id and the secret must both match the configured ones;
            // otherwise code 20 or 21.
            sameTarget == true -> if (id != integrator.id) 20 else if (secret.contentEquals(integrator.secret)) null else 21
            // For different targets, the id and the secret must both differ from the configured
            // ones; otherwise code 24 or 25.
            sameTarget == false -> if (id == integrator.id) 24 else if (!secret.contentEquals(integrator.secret)) null else 25
            else -> null
        }
        if (failure != null) {
            // Only the disposed case (10) gets the general code 110; every other case uses 120.
            val result = if (failure == 10) Pair(110, "client disposed") else Pair(120, "invalid integrator")
            return FailureImpl(null, null, null, result.first, failure, title + 70, null, result.second, null, 3471)
        }
        return null
    }

    /**
     * Detaches the activity tracker and closes the event pump, then disposes the connector and
     * drops main-handler callbacks. Next it disposes the client and marks the view disposed, and
     * last it empties the registry. Returns the requests that client.dispose gives back, using
     * reason as the dispose reason.
     */
    fun releaseAll(reason: Int): ArrayList<Request> {
        val tracker = trackedActivity
        tracker.disposed = true
        tracker.activity = null
        tracker.activityRef?.clear()
        tracker.activityRef = null
        tracker.listeners.clear()
        tracker.application.unregisterActivityLifecycleCallbacks(tracker)
        tracker.application.unregisterComponentCallbacks(tracker)
        val pump = eventPump
        pump.closed = true
        pump.channel.close()
        ConnectionState.disposeConnector()
        (MainThread.handlerHolder.value as TrackedHandler).removeCallbacksAndMessages("main")
        val current = client
        // Uses the same lock as the disposed getter, so readers see the factory slot change
        // together with the dispose.
        val list = synchronized(ClientFactory) {
            val list = current.dispose(reason)
            // The identity check keeps a newer client in the factory slot from being cleared.
            if (ClientFactory.client === current) {
                ClientFactory.client = null
            }
            list
        }
        val manager = handler
        manager.disposed = true
        val registry = this.registry
        registry.pending.clear()
        registry.completed.clear()
        // With the count at zero, mustRemainInBackground reads false.
        registry.backgroundCount = 0
        return list
    }

    override fun toString(): String {
        return Formatter.describe(this, "ClientManager", arrayOf<Any?>(), quarantinedUntil != null)
    }

    override val authenticated: Boolean? get() = ConnectionState.getCapabilities()?.readiness?.authenticated

    override val capabilities: Capabilities? get() = ConnectionState.getCapabilities()

    override val configured: Boolean? get() = ConnectionState.getCapabilities()?.readiness?.configured

    override val connected: Boolean get() = ConnectionState.isConnected()

    override val descriptor: AppSdkInfo get() = descriptorLazy.value as AppSdkInfo

    /**
     * When not connected, a quarantine with a descriptor answers the callback at once without
     * connecting; otherwise the connector reports through FailureHandler2 when ready. When already
     * connected, only a non-null callback gets an answer, posted as PackageQueryAction kind 0 on
     * layer 20.
     */
    override fun connect(user: CallerCallback<Capabilities>?) {
        if (!ConnectionState.isConnected()) {
            val connector = connectorLazy.value as ClientConnector
            val onResult = CallbackDispatcher(user, this, 1)
            val quarantine = QuarantineManager.INSTANCE.computeQuarantine(320)
            if (quarantine?.descriptor != null) {
                onResult.invoke(quarantine.capabilities, quarantine.descriptor)
                return
            }
            connector.runWhenReady(false, FailureHandler2(quarantine, onResult, connector, 1))
            return
        }
        if (user != null) {
            postToHandler(this, 20, PackageQueryAction(user, 0))
        }
    }

    /**
     * Calls from this interface always name Entity.POS as the source.
     */
    override fun disconnect(reason: String?) = disconnect(Entity.POS.toString(), reason)

    override val disposed: Boolean
        get() {
            val current = synchronized(ClientFactory) { ClientFactory.client }
            // The client is also disposed when the factory slot is null.
            return client !== current
        }

    /**
     * Disposal through the public API passes 63 as the reason.
     */
    override fun dispose(): MutableList<Request> = releaseAll(63)

    /**
     * Does nothing and returns false for a null target. Otherwise the handler from the options,
     * wrapped with the thread naming, is used, or null when no handler is set. The block then
     * receives the target, and the method returns true.
     */
    fun postToHandler(target: Any?, layer: Int, invoke: (Any) -> Any?): Boolean {
        if (target != null) {
            val options = client.options
            val handler = options.handler
            Dispatcher.dispatch(
                if (handler != null) ClientSupport.wrapHandler(handler, options.threadNaming) else null,
                layer,
                null,
            ) { invoke(target) }
            return true
        }
        return false
    }

    override fun iterator(): MutableIterator<Processed> = (handler.processed() as MutableList<Processed>).iterator()

    override val log: Logger get() = client.log

    override val mustRemainInBackground: Boolean
        get() = synchronized(registry) { registry.backgroundCount > 0 }

    override fun getProcessing(): Boolean = handler.processing

    override val quarantinedUntil: Long?
        get() = QuarantineManager.quarantinedUntil()

    override val resumed: Boolean get() = trackedActivity.isResumed == true

    override val resumedActivity: Activity? get() = trackedActivity.currentActivity

    /**
     * Null without an environment holder. Example: a reference 2500 ms ago with unit SECONDS gives
     * 2.
     */
    override fun sinceLastUpdate(unit: TimeUnit): Long? {
        return client.environmentHolder?.let {
            unit!!.convert(System.currentTimeMillis() - it.reference, TimeUnit.MILLISECONDS)
        }
    }

    override fun targets(user: CallerCallback<Map<String, RenbezaTarget>>) {
        postToHandler(this, 5, PackageQueryAction(user, 1))
    }

    override fun timeSkew(unit: TimeUnit): Long? {
        return client.environmentHolder?.getSkew(unit!!)
    }

    override val dispatchingCallback: Int? get() = Dispatcher.getCurrentId()

    /**
     * Throws before anything is torn down when the new integrator fails validation.
     */
    override fun withOptions(options: ClientOptions): Client {
        val (id, merchant, secret, environment, target) = options.integrator
        val x = validateIntegrator(
            id = id,
            merchant = merchant,
            secret = secret,
            environment = environment,
            target = target,
            title = 0
        )
        if (x != null) {
            throw ClientSupport.toException(x)
        }
        val old = client.options
        var changes = 0

        // Records the given change flag when an option differs from the current one.
        val register = { previous: Any?, current: Any?, flag: Int ->
            if (previous != current) changes = changes or flag
        }

        // Flags: handler or thread naming 0x01, requestHandler 2, failureHandler 4, clientHandler
        // 8, logOptions 0x10, integrator id 0x20. For example, a new failureHandler plus a new id
        // gives 0x24, which becomes the reason passed to releaseAll.
        register(old.handler, options.handler, 1)
        register(old.logOptions, options.logOptions, 0x10)
        register(old.requestHandler, options.requestHandler, 2)
        register(old.failureHandler, options.failureHandler, 4)
        register(old.clientHandler, options.clientHandler, 8)
        if (id != old.integrator.id) changes = changes or 0x20
        if (old.threadNaming != options.threadNaming) changes = changes or 0x01

        var reconnect = false
        // The fields tested here trigger a release without a flag, so releaseAll can get reason 0.
        if (changes != 0 || old.resumed != options.resumed
            || old.resumedDeadline != options.resumedDeadline
            || old.activityToResume != options.activityToResume
            || old.compatibility != options.compatibility || old.stickiness != options.stickiness
            || old.switchBackTimeout != options.switchBackTimeout
            || old.statsOptions != options.statsOptions
        ) {
            // Read before releaseAll, which disposes the connector.
            reconnect = ConnectionState.isConnected()
            releaseAll(changes)
        }
        // When nothing differed, the current client was not released before this call.
        val created = ClientFactory.getOrCreateClient(ClientProbe(12, options) as () -> ClientOptions)
        if (reconnect) {
            created.clientManager.connect(null)
        }
        return created
    }

    companion object {
        /**
         * Acts only while connected, holding ClientConnector.LOCK. When level 4 is enabled it logs
         * the source, reason and connector, then disconnects with 490, 71 and a "source: reason"
         * message.
         */
        fun disconnect(source: String, reason: String?) {
            if (ConnectionState.isConnected()) {
                synchronized(ClientConnector.LOCK) {
                    val connector = ClientConnector.instance
                    if (connector != null) {
                        val logger = connector.logger
                        if (logger != null && logger.isEnabled(4)) {
                            val message = logger.warnWith("Disconnecting: %s -> %s: %s", source, reason, connector)
                            if (message != null) {
                                logger.withSpan(logger.tagName, 4, message)
                            } else if (message != null) {
                                logger.logAt(4, message, logger.tagName)
                            }
                        }
                        connector.disconnect(490, 71, "$source: $reason")
                    }
                }
                return
            }
        }
    }
}
