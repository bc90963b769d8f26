package io.renbeza.client.samples

import android.content.Context
import android.os.Handler
import android.util.Log
import io.renbeza.client.Action
import io.renbeza.client.Capabilities
import io.renbeza.client.Client
import io.renbeza.client.ClientManager
import io.renbeza.client.ClientOptions
import io.renbeza.client.Failure
import io.renbeza.client.FailureHandler
import io.renbeza.client.LogOptions
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Readiness
import io.renbeza.client.Renbeza
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Integrator
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.domain.RenbezaTarget
import io.renbeza.client.domain.Store
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.amountOf
import io.renbeza.client.defaultCurrency
import io.renbeza.client.transaction.GetTransactions
import io.renbeza.client.transaction.LoyaltyTransaction
import kotlin.jvm.internal.Ref

/**
 * Samples that create clients and look after them: the integrator, a default failure handler,
 * targets, readiness, and the cases of a client whose callbacks run on handlers.
 */
object ClientSamples {

    /** The integrator the samples identify themselves with. */
    @JvmStatic
    fun createIntegratorSample(): Integrator =
        Integrator("SAMPLE_INTEGRATOR_ID", "Sample-Merchant", "SAMPLE_INTEGRATOR_SECRET".toCharArray())

    /**
     * A client whose options name [failureHandler] as the default failure handler: it receives the
     * failures that the actions leave to it.
     */
    @JvmStatic
    @JvmOverloads
    fun clientOptionsFailureHandlerSample(context: Context, failureHandler: FailureHandler, integrator: Integrator = createIntegratorSample()): Client {
        val options = ClientOptions(context, integrator, logOptions = LogOptions(3), failureHandler = failureHandler)
        return Renbeza.clientWithOptionsOrNew(options).also {
            it.log("Created client with default failure handler: %s -> %s", failureHandler, it)
        }
    }

    /** The default failure handler of a client: the failure is logged, not raised. */
    @JvmStatic
    fun a(manager: Manager<*>, request: Request?, failure: Failure) {
        manager.log(failure.asFailureException(request), "Default failure handler: %s => caught: %s => request: %s", manager, failure, request ?: "no request")
    }

    /** The client created for a target, or the failure that prevented it. */
    @JvmStatic
    fun a(client: Client?, failure: Failure?) {
        if (failure != null) {
            Log.i("renbeza-test", "Could not create client: $failure", failure.asFailureException())
        } else {
            Log.i("renbeza-test", if (client != null) "Created client for target: ${client.clientOptions.integrator.target} -> $client" else "No client options created by factory")
        }
    }

    /** The Renbeza targets on the device, in the order of their priority. */
    @JvmStatic
    fun a(logger: Logger, clientManager: ClientManager, targets: Map<String, RenbezaTarget>?, failure: Failure?) {
        if (failure != null) {
            logger("Could not discover Renbeza targets on device: %s", failure)
        } else if (targets != null) {
            val descriptor = clientManager.capabilities?.descriptor
            logger("Discovered %d prioritized and *potentially* connectible Renbeza targets on device:", targets.size)
            for ((index, target) in targets.entries.withIndex()) {
                // Without known capabilities every target logs as not connected.
                logger("- Priority %d: (package name, target, connected) = (%s, %s, %s)", index + 1, target.key, target.value, descriptor?.appPackage == target.key)
            }
        }
    }

    /**
     * Ensuring a ready client, after the login: a failed login ends with the latest known
     * readiness, a configured client with the readiness read before, and otherwise [configure]
     * runs.
     */
    @JvmStatic
    fun a(clientManager: ClientManager, callback: (Readiness?) -> Unit, readiness: Readiness, configure: (Readiness) -> Unit, loggedIn: Boolean?, failure: Failure?) {
        when {
            failure != null -> callback(clientManager.capabilities?.readiness ?: readiness)
            readiness.configured -> callback(readiness)
            else -> configure(readiness)
        }
    }

    /** Ensuring a ready client, after the configuration: the latest known readiness, whatever the outcome. */
    @JvmStatic
    fun a(callback: (Readiness?) -> Unit, clientManager: ClientManager, readiness: Readiness, store: Store?, failure: Failure?) {
        callback(clientManager.capabilities?.readiness ?: readiness)
    }

    /** A request handler that logs the request of [client] and processes it. */
    @JvmStatic
    fun handleClientRequest(logger: Logger, client: Client, request: Request) {
        logger("Got request id: %s -> %s: %s", request.id, request.action, client)
        request.process()
    }

    /** Processes [request]; run from a handler that it was posted to. */
    @JvmStatic
    fun runRequest(request: Request) {
        request.process()
    }

    /*
     * The cases of a client whose callbacks run on handlers, as ClientSuspendSamples runs them in
     * coroutines: 1 connects, 2 gets the transactions, 3 requests a loyalty payment. Each logs
     * through log(case, handler, thread, event, value) and posts the next case.
     */

    /** Case 1: connects; the connection's outcome posts [next] to [delegate]. */
    @JvmStatic
    fun a(client: Client, log: (Int, Handler?, String, String, Any?) -> Unit, delegate: Handler, handler: Handler, next: ClientSampleRunner) {
        log(1, handler, Thread.currentThread().name, "connecting", client)
        client.clientManager.connect { capabilities, failure -> a(log, delegate, next, capabilities, failure) }
    }

    /** Case 1: the outcome of the connection; the next case is posted even after a failed connect. */
    @JvmStatic
    fun a(log: (Int, Handler?, String, String, Any?) -> Unit, handler: Handler, next: Runnable, capabilities: Capabilities?, failure: Failure?) {
        log(1, handler, Thread.currentThread().name, "connect", failure == null)
        handler.post(next)
    }

    /** Case 2: gets the transactions, then posts [next] to [handler] whether or not that succeeded. */
    @JvmStatic
    fun a(client: Client, log: (Int, Handler?, String, String, Any?) -> Unit, handler: Handler, next: ClientSampleRunner) {
        GetTransactions.call(client.transactionManager) { transactions, failure ->
            log(2, handler, Thread.currentThread().name, if (failure == null) "transactions" else "failure", failure ?: transactions)
            handler.post(next)
        }
    }

    /** Case 3: requests a loyalty payment; its request is kept in [pending] and processed on [handler]. */
    @JvmStatic
    fun a(client: Client, log: (Int, Handler?, String, String, Any?) -> Unit, delegate: Handler, pending: Ref.ObjectRef<Request?>, handler: Handler) {
        client.transactionManager.requestFor(loyaltyPayment(client, log, delegate)) { request -> a(log, pending, handler, request) }
    }

    /** Case 3, with the handler of [handler] given: requests a loyalty payment processed on it. */
    @JvmStatic
    fun a(client: Client, log: (Int, Handler?, String, String, Any?) -> Unit, pending: Ref.ObjectRef<Request?>, handler: Handler) {
        a(client, log, handler, pending, handler)
    }

    /** Case 3: the request of the loyalty payment, kept in [pending] and processed on [handler]. */
    @JvmStatic
    fun a(log: (Int, Handler?, String, String, Any?) -> Unit, pending: Ref.ObjectRef<Request?>, handler: Handler, request: Request) {
        pending.element = request
        postRequest(log, handler, request)
    }

    /** Case 3: the request of the loyalty payment, logged on [delegate] and processed on [handler]. */
    @JvmStatic
    fun a(log: (Int, Handler?, String, String, Any?) -> Unit, delegate: Handler, handler: Handler, request: Request) {
        log(3, delegate, Thread.currentThread().name, "request", request)
        handler.post(SampleRunnable(1, request))
    }

    /** Posts the processing of [request] to [handler], which logs it. */
    @JvmStatic
    fun postRequest(log: (Int, Handler?, String, String, Any?) -> Unit, handler: Handler, request: Request) {
        handler.post {
            log(3, handler, Thread.currentThread().name, "request", request)
            request.process()
        }
    }

    /** The loyalty payment of case 3: 256 in the default currency, answered with that amount for any token. */
    private fun loyaltyPayment(client: Client, log: (Int, Handler?, String, String, Any?) -> Unit, handler: Handler) = object : LoyaltyTransaction {

        override val amount: Amount = amountOf(256L, client.clientManager.capabilities.defaultCurrency("DKK"))

        override fun onSuccess(request: Request, transaction: Transaction) {
            log(3, handler, Thread.currentThread().name, "onSuccess", transaction)
        }

        override fun onAmount(request: Request, token: LoyaltyToken, callback: Action.Callback<Amount>) {
            log(3, handler, Thread.currentThread().name, "onAmount", token)
            callback.invoke(request, amount)
        }

        override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
            log(3, handler, Thread.currentThread().name, "onFailure", failure)
        }

    }

}
