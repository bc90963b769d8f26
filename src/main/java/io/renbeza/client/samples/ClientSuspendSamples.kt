/*
 * Samples that drive a client through suspend calls and coroutines: checking readiness and fixing
 * it by logging in and configuring, connecting, reading single readiness flags, listing discovered
 * targets, and building a client for a target that matches a known integrator. Most samples launch
 * on a given scope, GlobalScope by default, and unpack each outcome into a result and a failure
 * before logging through the client's logger. clientOptionsCoroutineHandlerSample chains three
 * steps through a main-looper Handler: connect, then fetch transactions, then a loyalty request.
 * Each step posts the next one only after it finishes, so the posts fix the order.
 */
package io.renbeza.client.samples

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.renbeza.client.Action
import io.renbeza.client.Capabilities
import io.renbeza.client.Client
import io.renbeza.client.ClientOptions
import io.renbeza.client.Failure
import io.renbeza.client.FailureException
import io.renbeza.client.LogOptions
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Readiness
import io.renbeza.client.Request
import io.renbeza.client.Renbeza
import io.renbeza.client.RenbezaOnTargets
import io.renbeza.client.RenbezaOnTargetsCallback
import io.renbeza.client.byTargets
import io.renbeza.client.clientForTarget
import io.renbeza.client.component1
import io.renbeza.client.component2
import io.renbeza.client.connect
import io.renbeza.client.defaultCurrency
import io.renbeza.client.newHandler
import io.renbeza.client.readiness
import io.renbeza.client.targets
import io.renbeza.client.config.ConfigureRenbeza
import io.renbeza.client.config.ConfigureRenbezaOnStore
import io.renbeza.client.config.LoginRenbeza
import io.renbeza.client.config.LoginRenbezaOnCredentials
import io.renbeza.client.config.callCatching
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Integrator
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.domain.RenbezaTarget
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.amountOf
import io.renbeza.client.samples.ClientSamples.createIntegratorSample
import io.renbeza.client.meta.ShortLived
import io.renbeza.client.transaction.GetTransactions
import io.renbeza.client.transaction.LoyaltyTransaction
import io.renbeza.client.transaction.call
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

@Suppress("UNUSED_PARAMETER")
object ClientSuspendSamples {

    /**
     * Reads readiness, logs every flag, then tries to bring the client to ready by logging in only
     * when it is not authenticated and configuring only when it is not configured. Returns null
     * when no readiness could be read. After a login failure or a configuration, it prefers the
     * readiness held by the manager's current capabilities and falls back to the first reading.
     * The timeout default of 987 goes unchanged to both calls.
     */
    suspend fun ensureClientReadySample(
        client: Client,
        credentials: LoginRenbezaOnCredentials,
        store: ConfigureRenbezaOnStore,
        timeout: Long? = 987
    ): Readiness? {

        val clientManager = client.clientManager
        val logger: Logger = client.log

        val readinessOutcome = clientManager.readiness()
        // The outcome is destructured through the imported component1 and component2 into the
        // readiness and the failure.
        val (readiness, failure) = readinessOutcome

        // Logs whichever of readiness or failure is present; the flag lines below print null when
        // readiness is null.
        logger("Client readiness: %s", readiness ?: failure)
        logger(" - ready:         %s", readiness?.ready)
        logger(" - authenticated: %s", readiness?.authenticated)
        logger(" - configured:    %s", readiness?.configured)
        logger(" - quarantined:   %s", readiness?.quarantined)
        logger(" - locked:        %s", readiness?.locked)
        // %tT formats the time of day and %<tL reuses the same argument for milliseconds, giving
        // for example 14:03:07.042.
        logger(" - created:       %tT.%<tL", readiness?.created)

        if (readiness == null) return null

        // Nothing to do if the client is ready or quarantined.
        if (readiness.ready || readiness.quarantined) return readiness

        if (!readiness.authenticated) {
            // On a failed login, return the latest known readiness.
            val (_, loginFailure) = LoginRenbeza.Caller.callCatching(client, false, timeout, credentials)

            // A failed login returns at once, so configuration is never attempted without
            // authentication.
            if (loginFailure != null) return clientManager.capabilities?.readiness ?: readiness
        }

        // If login succeeded here, this still returns the first reading, which reported the client
        // as not authenticated.
        if (readiness.configured) return readiness

        // The outcome of the configuration is not inspected, the latest known readiness is returned.
        ConfigureRenbeza.Caller.callCatching(client, timeout, store)

        return clientManager.capabilities?.readiness ?: readiness

    }

    /**
     * Returns at once; the launched coroutine logs the failure's error on failure, or the
     * capabilities on success.
     */
    fun clientConnectSample(client: Client, scope: CoroutineScope = GlobalScope) {
        scope.launch {

            val (capabilities, failure) = client.connect()

            if (failure != null) client.log.err(failure.error, "Client could not connect: %s", client)
            else client.log("Client is connected: %s -> %s", capabilities, client)

        }
    }

    /**
     * Comparing with true treats a missing readiness, as when the outcome holds a failure, as not
     * authenticated.
     */
    fun clientAuthenticatedSample(client: Client, scope: CoroutineScope = GlobalScope) {
        scope.launch {

            val outcome = client.readiness()
            val readiness = outcome.result

            if (readiness?.authenticated == true) client.log("Client is authenticated: %s", client)
            else client.log("Client is *not* authenticated: %s", client)

        }
    }

    /**
     * As in the authenticated sample, a null readiness is logged as not configured.
     */
    fun clientConfiguredSample(client: Client, scope: CoroutineScope = GlobalScope) {
        scope.launch {

            val outcome = client.readiness()
            val readiness = outcome.result

            if (readiness?.configured == true) client.log("Client is configured: %s", client)
            else client.log("Client is *not* configured: %s", client)

        }
    }

    /**
     * As in the authenticated sample, a null readiness is logged as not ready.
     */
    fun clientReadySample(client: Client, scope: CoroutineScope = GlobalScope) {
        scope.launch {

            val outcome = client.readiness()
            val readiness = outcome.result

            if (readiness?.ready == true) client.log("Client is ready to process transactions: %s", client)
            else client.log("Client is *not* ready to process transactions: %s", client)

        }
    }

    /**
     * Logs each discovered target by package name, with its position in map iteration order as a
     * priority starting at 1. A target is marked connected when its package equals the appPackage
     * of the current capabilities' descriptor. With no capabilities the descriptor is null, so
     * every target shows false.
     */
    fun renbezaTargetsSample(client: Client, scope: CoroutineScope = GlobalScope) {
        scope.launch {

            val logger: Logger = client.log
            val clientManager = client.clientManager

            val targetsOutcome = clientManager.targets()
            val (targets, failure) = targetsOutcome

            if (failure != null) {
                logger("Could not discover Renbeza targets on device: %s", failure)
            } else if (targets != null) {
                val descriptor = clientManager.capabilities?.descriptor
                logger("Discovered %d prioritized and *potentially* connectible Renbeza targets on device:", targets.size)
                // The index starts at 0, so the second entry is logged as Priority 2.
                for ((index, target) in targets.asSequence().withIndex()) {
                    val packageName = target.key
                    val renbezaTarget = target.value
                    val connected = descriptor?.appPackage == packageName
                    logger("- Priority %d: (package name, target, connected) = (%s, %s, %s)", index + 1, packageName, renbezaTarget, connected)
                }
            }

        }
    }

    /**
     * Wraps clientOptionsForTargets as a RenbezaOnTargets so the factory receives options only for
     * targets that have a matching integrator.
     */
    fun createClientForTargetSample(
        context: Context,
        integrators: Set<Integrator>,
        scope: CoroutineScope = GlobalScope
    ) {
        createClientForTargetDelegateSample(context, RenbezaOnTargets { targetContext, targets, callback ->
            clientOptionsForTargets(integrators, targetContext, targets, callback)
        }, scope)
    }

    fun createClientForTargetDelegateSample(
        context: Context,
        targets: RenbezaOnTargets,
        scope: CoroutineScope = GlobalScope
    ) {
        scope.launch {

            // A null client with no failure is logged as the factory having produced no client
            // options.
            val (client, failure) = Renbeza.clientForTarget(context, targets)

            if (failure != null) {
                // Converting the failure to an exception lets Log print its stack trace.
                Log.i("renbeza-test", "Could not create client: $failure", failure.asFailureException())
            } else {
                Log.i(
                    "renbeza-test", if (client != null) {
                        "Created client for target: ${client.clientOptions.integrator.target} -> $client"
                    } else {
                        "No client options created by factory"
                    }
                )
            }

        }
    }

    /**
     * The call throws FailureException on failure, so both outcomes are logged with the current
     * thread name. The callback is posted in either case, so the next step of the chain runs after
     * a failed fetch too.
     */
    fun runTransactionsCoroutine(
        scope: CoroutineScope,
        client: Client,
        logger: Logger,
        dispatcher: CoroutineDispatcher,
        handler: Handler,
        callback: Runnable
    ) {
        scope.launch {
            try {
                val transactions = GetTransactions.Caller.call(client.transactionManager)
                logger(
                    "Case 2: invoked on '%s: %s=%s', transaction: %s",
                    scope, dispatcher, Thread.currentThread().name, transactions
                )
            } catch (failure: FailureException) {
                logger("Case 2: invoked on '%s: %s=%s', failure: %s", scope, dispatcher, Thread.currentThread().name, failure)
            }
            handler.post(callback)
        }
    }

    /**
     * Indexes integrators by target; if two integrators share a target, associateBy keeps the last
     * one. Options are sent for each entry from byTargets whose key matches, and targets without
     * an integrator are skipped. The final null is sent even when nothing matched. Example:
     * integrators for targets A and B with targets A and C give callback(options for A), then
     * callback(null).
     */
    fun clientOptionsForTargets(
        integrators: Set<Integrator>,
        context: Context, targets: Map<String, RenbezaTarget>,
        callback: RenbezaOnTargetsCallback
    ) {

        val byTarget = integrators.associateBy { it.target }
        // Client options are passed for every matching target, followed by null.
        for (entry in byTargets(targets)) {
            val integrator = byTarget[entry.key] ?: continue
            callback(ClientOptions(context, integrator))
        }

        callback(null)
    }

    /**
     * The anonymous ClientOptions subclass replaces the log options and sets the client's handler
     * to one built by newHandler from the given scope and dispatcher.
     */
    fun clientOptionsCoroutineHandlerSample(
        context: Context,
        scope: CoroutineScope = GlobalScope,
        dispatcher: CoroutineDispatcher = Dispatchers.Default,
        integrator: Integrator = createIntegratorSample()
    ) {
        val options = object : ClientOptions(context, integrator) {
            override val logOptions: LogOptions = LogOptions(2)
            override val handler: Handler = scope.newHandler(dispatcher, "pos-coroutine-handler")
        }

        val client: Client = Renbeza.clientWithOptionsOrNew(options)
        val logger = client.log
        // The main-looper handler serialises the three cases, since each step posts the next one
        // onto it.
        val delegate = Handler(Looper.getMainLooper())
        // Case 1 connects, then posts case 2 (transactions), which then posts case 3 (loyalty request).
        val runnable = Runnable { requestLoyaltySample(client, logger, scope, dispatcher) }
        val runnable2 = Runnable { runTransactionsCoroutine(scope, client, logger, dispatcher, delegate, runnable) }
        val runnable3 = Runnable { connectThenPost(client, logger, scope, dispatcher, delegate, runnable2) }
        // Posting case 1 starts the chain and returns before any step has run.
        delegate.post(runnable3)
    }

    /**
     * Starts a loyalty request for 256 in the currency from capabilities.defaultCurrency, with DKK
     * passed as the argument. The request itself begins in onRequestProcessed.
     */
    fun requestLoyaltySample(client: Client, logger: Logger, scope: CoroutineScope, dispatcher: CoroutineDispatcher) {

        val callback = object : LoyaltyTransaction {

            // Evaluated once, when the callback object is created, so onAmount always answers with
            // this value.
            override val amount: Amount = amountOf(256L, client.clientManager.capabilities.defaultCurrency("DKK"))

            override fun onSuccess(request: Request, transaction: Transaction) {
                logger("Case 3: invoked on '%s: %s=%s', onSuccess: %s", scope, dispatcher, Thread.currentThread().name, transaction)
            }

            override fun onAmount(request: Request, @ShortLived token: LoyaltyToken, callback: Action.Callback<Amount>) {
                logger("Case 3: invoked on '%s: %s=%s', onAmount: %s", scope, dispatcher, Thread.currentThread().name, token)
                // The token is marked ShortLived and is only logged, not kept beyond this call.
                callback.invoke(request, amount)
            }

            override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                logger("Case 3: invoked on '%s: %s=%s', onFailure: %s", scope, dispatcher, Thread.currentThread().name, failure)
            }

        }

        val transactionManager = client.transactionManager

        // The lambda receives the created request, and onRequestProcessed calls process on it.
        transactionManager.requestFor(callback) { request ->
            onRequestProcessed(logger, scope, dispatcher, request)
        }
    }

    fun connectThenPost(
        client: Client,
        logger: Logger,
        scope: CoroutineScope,
        dispatcher: CoroutineDispatcher,
        handler: Handler,
        callback: Runnable
    ) {
        // Callback-style connect; the lambda gets capabilities or a failure and passes both to
        // onClientConnected.
        client.clientManager.connect { capabilities, failure ->
            onClientConnected(logger, scope, dispatcher, handler, callback, capabilities, failure)
        }
    }

    fun onClientConnected(
        logger: Logger,
        scope: CoroutineScope,
        dispatcher: CoroutineDispatcher,
        handler: Handler,
        callback: Runnable,
        capabilities: Capabilities?,
        failure: Failure?
    ) {
        // Logs success as failure == null and posts the next step whatever the outcome.
        logger("Case 1: invoked on '%s: %s=%s', connect: %s", scope, dispatcher, Thread.currentThread().name, failure == null)
        handler.post(callback)
    }

    fun onRequestProcessed(logger: Logger, scope: CoroutineScope, dispatcher: CoroutineDispatcher, request: Request) {
        logger("Case 3: invoked on '%s: %s=%s', request: %s", scope, dispatcher, Thread.currentThread().name, request)
        // Processing starts only here, after the request has been logged.
        request.process()
    }

}
