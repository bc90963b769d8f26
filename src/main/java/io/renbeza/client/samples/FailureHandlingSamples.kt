/*
 * Samples of how request failures move between a client-wide failure handler and an action's own
 * onFailure override. Most samples build a client through
 * ClientSamples.clientOptionsFailureHandlerSample with a handler that logs, throws, or raises the
 * failure. They then submit an action to a manager's requestFor, whose trailing lambda calls
 * request.process() to run it. The cancellation samples treat success as unexpected. The last two
 * samples turn numeric failure codes into readable outcome labels for the log.
 */
package io.renbeza.client.samples

import android.content.Context
import io.renbeza.client.Action
import io.renbeza.client.ClientOptions
import io.renbeza.client.Client
import io.renbeza.client.Failure
import io.renbeza.client.FailureHandler
import io.renbeza.client.LogOptions
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RequestState
import io.renbeza.client.Renbeza
import io.renbeza.client.config.GetRuntime
import io.renbeza.client.defaultCurrency
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Integrator
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.domain.Store
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.amountOf
import io.renbeza.client.failureHandlerOf
import io.renbeza.client.transaction.CancellationTransaction
import io.renbeza.client.transaction.LoyaltyTransaction
import io.renbeza.client.transaction.PaymentTransaction
import io.renbeza.client.transaction.StoreCard
import java.util.UUID

object FailureHandlingSamples {

    @JvmStatic
    fun actionAsLambdaFailureHandlerSample(context: Context, integrator: Integrator): Boolean {
        // the default failure handler only logs, so failures are suppressed
        val client = ClientSamples.clientOptionsFailureHandlerSample(context, failureHandlerOf { manager, request, failure ->
            manager.log("FailureHandler.onFailure suppressing failure: %s -> %s => %s", failure, request ?: "no request",
                    if (request != null && request.state == RequestState.SUCCEEDED) "request still successful" else "request unsuccessful")
        }, integrator)
        // The client's log function is captured once so the GetRuntime lambda below can log
        // without holding a reference to the client.
        val log = client.log
        // The callback receives the request and the collection of traits that failed validation;
        // an empty collection means every trait passed.
        val runtime = GetRuntime { request, invalids ->
            val size = invalids.size
            if (size == 0) {
                log("All runtime traits valid: %s", request)

                val store: Store? = request.capabilities.store
                // A null store in the request's capabilities is reported as not ready, even though
                // all traits validated.
                if (store == null) {
                    log("Renbeza has no configured store, not ready to process transactions: %s", request.capabilities)
                } else {
                    log("Renbeza ready to process transactions in: %s", store)
                }
            } else {
                log("Got %d invalid runtime trait(s): %s -> %s", size, invalids, request)
            }
        }
        // The sample returns the Boolean that configManager.requestFor yields for this runtime
        // request.
        return client.configManager.requestFor(runtime) { request -> request.process() }
    }

    @JvmStatic
    fun actionFailureHandlerExceptionSample(context: Context, throwOnAction: Boolean = true) {
        // the default failure handler raises an illegal state exception
        ClientSamples.clientOptionsFailureHandlerSample(context, failureHandlerOf { manager, request, failure ->
            manager.log("FailureHandler.onFailure called: %s -> %s", failure, request ?: "no request")
            // This handler never returns normally, so every failure that reaches it ends in this
            // IllegalStateException after being logged.
            throw IllegalStateException("Raised from default failure handler")
        }).transactionManager.requestFor(object : CancellationTransaction {
            override val requestId = UUID.randomUUID().toString()
            // A successful cancellation is not expected here, so onSuccess fails with an
            // AssertionError that carries the request text.
            override fun onSuccess(request: Request, transaction: Transaction) = throw AssertionError(request.toString())

            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                manager.log("Action.onFailure called: %s -> %s => %s", failure, request ?: "no request",
                        if (request?.state == RequestState.SUCCEEDED) "request still successful" else "request unsuccessful")
                // With the default throwOnAction = true this branch is skipped and the failure is
                // raised below; passing false throws a plain IllegalStateException instead.
                if (!throwOnAction) {
                    throw IllegalStateException("Raised from Action.onFailure")
                }
                failure.raiseFailureException(request)
            }
        }) { request -> request.process() }
    }

    @JvmStatic
    fun actionFailureHandlerFailureExceptionSample(context: Context, throwOnAction: Boolean = true) {
        // the default failure handler raises the failure as an exception
        ClientSamples.clientOptionsFailureHandlerSample(context, failureHandlerOf { manager, request, failure ->
            manager.log("FailureHandler.onFailure called: %s -> %s => %s", failure, request ?: "no request",
                    if (request?.state == RequestState.SUCCEEDED) "request still successful" else "request unsuccessful")
            // Unlike the previous sample, the default handler raises the Failure itself rather
            // than a generic IllegalStateException.
            failure.raiseFailureException(request)
        }).transactionManager.requestFor(object : CancellationTransaction {
            override val requestId = UUID.randomUUID().toString()
            override fun onSuccess(request: Request, transaction: Transaction) = throw AssertionError(request.toString())

            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                manager.log("Action.onFailure called: %s -> %s => %s", failure, request ?: "no request",
                        if (request?.state == RequestState.SUCCEEDED) "request still successful" else "request unsuccessful")
                if (!throwOnAction) {
                    throw IllegalStateException("Raised from Action.onFailure")
                }
                failure.raiseFailureException(request)
            }
        }) { request -> request.process() }
    }

    @JvmStatic
    fun actionFailureHandlerSample(context: Context, logOnAction: Boolean = true) {
        // Logs with failure.asFailureException(request) as the first argument, so the exception
        // built from the failure is logged with the message rather than being thrown.
        ClientSamples.clientOptionsFailureHandlerSample(context, failureHandlerOf { manager, request, failure ->
            manager.log(failure.asFailureException(request), "Default failure handler: %s => caught: %s => request: %s => %s",
                    manager, failure, request ?: "no request",
                    if (request?.state == RequestState.SUCCEEDED) "request still successful" else "request unsuccessful")
        }).transactionManager.requestFor(object : CancellationTransaction {
            override val requestId = UUID.randomUUID().toString()
            override fun onSuccess(request: Request, transaction: Transaction) = throw AssertionError(request.toString())

            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                // When logOnAction is false, the failure is raised before anything is logged. With
                // the default true, the action only logs it.
                if (!logOnAction) {
                    failure.raiseFailureException(request)
                }
                manager.log(failure.asFailureException(request), "Action failure handler: %s => caught: %s => request: %s => %s",
                        manager, failure, request ?: "no request",
                        if (request?.state == RequestState.SUCCEEDED) "request still successful" else "request unsuccessful")
            }
        }) { request -> request.process() }
    }

    @JvmStatic
    fun clientOptionsImplementsFailureHandlerSample(context: Context) {
        val integrator = ClientSamples.createIntegratorSample()
        // the client options are the default failure handler themselves
        val options = object : ClientOptions(context, integrator, logOptions = LogOptions(3)), FailureHandler {
            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                manager.log(failure.asFailureException(request), "Default failure handler: %s => caught: %s => request: %s => %s",
                        manager, failure, request ?: "no request",
                        if (request?.state == RequestState.SUCCEEDED) "request still successful" else "request unsuccessful")
            }
        }
        // Unlike the earlier cancellation samples, this action does not override onFailure.
        Renbeza.clientWithOptionsOrNew(options).transactionManager.requestFor(object : CancellationTransaction {
            override val requestId = UUID.randomUUID().toString()
            override fun onSuccess(request: Request, transaction: Transaction) = throw AssertionError(request.toString())
        }) { request -> request.process() }
    }

    @JvmStatic
    fun clientOptionsUsesFailureHandlerSample(context: Context) {
        // Same flow as the previous sample, but the handler is supplied through failureHandlerOf
        // to the shared client factory instead of being implemented by the options.
        ClientSamples.clientOptionsFailureHandlerSample(context, failureHandlerOf { manager, request, failure ->
            manager.log(failure.asFailureException(request), "Default failure handler: %s => caught: %s => request: %s => %s",
                    manager, failure, request ?: "no request",
                    if (request?.state == RequestState.SUCCEEDED) "request still successful" else "request unsuccessful")
        }).transactionManager.requestFor(object : CancellationTransaction {
            override val requestId = UUID.randomUUID().toString()
            override fun onSuccess(request: Request, transaction: Transaction) = throw AssertionError(request.toString())
        }) { request -> request.process() }
    }

    @JvmStatic
    fun transactionOnFailureCallSample(client: Client) {
        val log = client.log
        // Requests a payment of 200 in the currency returned by defaultCurrency("DKK") on the
        // client's capabilities. The lambda gets the transaction, the failure, or both.
        PaymentTransaction.Caller.call(client.transactionManager,
                amountOf(200L, client.clientManager.capabilities.defaultCurrency("DKK"))) { transaction, failure ->
            val message = failure?.failureMessage ?: failure?.message
            // A null failure gives a null code and so "success". Codes the list does not name fall
            // through to the generic "failure".
            var outcome = when (failure?.code) {
                null -> "success"
                1000 -> "declined"
                1010 -> "duplicated"
                1100 -> "cancelled"
                1200 -> "failed"
                1300 -> "incomplete"
                460 -> "module failure"
                2900 -> "not authenticated"
                2950 -> "not configured"
                else -> "failure"
            }
            // Example: code 1010 with message "x" becomes "duplicated - x".
            if (message != null) {
                outcome = "$outcome - $message"
            }
            // Without a transaction, the failure's requestId is logged instead, or "no request"
            // when there is no failure either.
            if (transaction == null) {
                log("Transaction %s: %s", outcome, failure?.requestId ?: "no request")
            } else {
                log("Transaction %s: %s => %s", outcome, transaction.state, transaction)
            }
        }
    }

    @JvmStatic
    fun transactionOnFailureSample(client: Client, card: StoreCard? = null) {
        val log = client.log
        // One anonymous object supplies the amount and store card and also handles success,
        // failure and the loyalty amount callback.
        val loyaltyTransaction = object : LoyaltyTransaction {
            // Evaluated once when the object is created; onAmount later returns this same value.
            override val amount: Amount = amountOf(200L, client.clientManager.capabilities.defaultCurrency("DKK"))
            override val storeCard: StoreCard? = card

            override fun onSuccess(request: Request, transaction: Transaction) {
                logOutcome(request, null, null, transaction)
            }

            // logs the outcome of the transaction, a null code meaning success
            fun logOutcome(request: Request?, code: Int?, message: String?, transaction: Transaction?) {
                // Extends the payment sample's mapping with 1400, 1500 and 1550. Example: code
                // 1500 with message "m" gives "store card unavailable - m".
                var outcome = when (code) {
                    null -> "success"
                    1000 -> "declined"
                    1010 -> "duplicated"
                    1100 -> "cancelled"
                    1400 -> "loyalty unavailable"
                    1500 -> "store card unavailable"
                    1550 -> "store card failed"
                    1200 -> "failed"
                    1300 -> "incomplete"
                    460 -> "module failure"
                    2900 -> "not authenticated"
                    2950 -> "not configured"
                    else -> "failure"
                }
                if (message != null) {
                    outcome = "$outcome - $message"
                }
                // Returns early so the transaction's state is only read when a transaction exists.
                if (transaction == null) {
                    log("Transaction %s: %s", outcome, request ?: "no request")
                    return
                }
                log("Transaction %s: %s -> %s => %s", outcome, request ?: "no request", transaction.state, transaction)
            }

            // The loyalty token is ignored; the callback always receives the fixed amount declared
            // above, whatever token is passed.
            override fun onAmount(request: Request, token: LoyaltyToken, callback: Action.Callback<Amount>) {
                callback.invoke(request, amount)
            }

            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                // Uses the same message preference as transactionOnFailureCallSample.
                val message = failure.failureMessage ?: failure.message
                // Passes the Transaction attached to the failure, if any. Without one, logOutcome
                // logs only the outcome and the request.
                logOutcome(request, failure.code, message, failure.get(Transaction::class.java))
            }
        }
        // Submits the loyalty action; both success and failure outcomes end in logOutcome.
        client.transactionManager.requestFor(loyaltyTransaction) { request -> request.process() }
    }
}
