package io.renbeza.client.samples

import io.renbeza.client.Action
import io.renbeza.client.Client
import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RequestHandler
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.domain.Transaction
import io.renbeza.client.meta.ShortLived
import io.renbeza.client.transaction.CancellationTransaction
import io.renbeza.client.transaction.LoyaltyTransaction
import io.renbeza.client.transaction.PaymentTransaction
import io.renbeza.client.transaction.RefundTransaction

/**
 * Each sample builds a transaction, logs its outcome, and tries an abort. Payment, refund and
 * cancellation try the abort after a delay while processing runs. Loyalty tries it from within
 * onAmount.
 */
object AbortProcessTransactionSamples {

    /** Cancellation: schedules an abort attempt after a random delay and processes the request. */
    @JvmStatic
    fun processCancellationRequest(log: Logger, transaction: CancellationTransaction, randomDelayMillis: Long, request: Request) {
        log("Got request id for cancellation: %s -> %s", request.id, transaction)
        // The abort block is handed to randomDelay before process() is called, so the attempt can
        // land while the request is being processed. A false result from abort is only logged and
        // does not stop processing.
        SamplesUtil.randomDelay(randomDelayMillis) {
            // The same abort code 42 and message are used in every sample here.
            if (request.abort(42, "POS app abort")) {
                log("Cancellation abort attempted: %s", request)
            } else {
                log("Cannot abort cancellation: %s", request)
            }
        }
        request.process()
    }

    /** Loyalty payment: processes the request. */
    @JvmStatic
    fun processLoyaltyRequest(log: Logger, transaction: LoyaltyTransaction, request: Request) {
        log("Got request id for loyalty payment: %s -> %s", request.id, transaction)
        // No delayed abort here: for loyalty the abort is attempted inside onAmount once a token
        // arrives.
        request.process()
    }

    /** Payment: schedules an abort attempt after a random delay and processes the request. */
    @JvmStatic
    fun processPaymentRequest(log: Logger, transaction: PaymentTransaction, randomDelayMillis: Long, request: Request) {
        log("Got request id for payment: %s -> %s", request.id, transaction)
        SamplesUtil.randomDelay(randomDelayMillis) {
            if (request.abort(42, "POS app abort")) {
                log("Payment abort attempted: %s", request)
            } else {
                log("Cannot abort payment: %s", request)
            }
        }
        request.process()
    }

    /** Refund: schedules an abort attempt after a random delay and processes the request. */
    @JvmStatic
    fun processRefundRequest(log: Logger, transaction: RefundTransaction, randomDelayMillis: Long, request: Request) {
        log("Got request id for refund: %s -> %s", request.id, transaction)
        SamplesUtil.randomDelay(randomDelayMillis) {
            if (request.abort(42, "POS app abort")) {
                log("Refund abort attempted: %s", request)
            } else {
                log("Cannot abort refund: %s", request)
            }
        }
        request.process()
    }

    /**
     * Illustrates how to abort a cancellation on the POS side.
     *
     * <p>The request is processed, and after a random delay an abort of the
     * request is attempted.
     *
     * @param client     the client to use
     * @param requestId  an optional request id, or null
     * @param delayMillis      the random delay to wait before attempting to abort
     * @return the result of requesting the transaction from the transaction manager
     */
    @JvmStatic
    @JvmOverloads
    fun abortCancellationTransactionSample(client: Client, requestId: String? = null, delayMillis: Long = 2_000): Boolean {

        val log = client.log

        val transaction: CancellationTransaction = object : CancellationTransaction {

            override val requestId: String? = requestId

            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                // Order matters here. The null check comes first so the later branches can read
                // request. Codes 800 and 900 are tested before abortAttempted, so those failures
                // keep their own description even when an abort was attempted.
                val description = when {
                    // A null request is reported as not having obtained a request id.
                    request == null             -> "Could not get request id for cancellation"
                    failure.code == 800         -> "Cancellation aborted by POS app"
                    failure.code == 900         -> "Cancellation cancelled in Renbeza app"
                    request.abortAttempted != null -> "Could not process cancellation, abort attempt unsuccessful"
                    else                        -> "Could not process cancellation"
                }
                // code and detailedCode fill the two %d slots. "no transaction" is logged when the
                // failure carries no Transaction.
                log(failure.asFailureException(request), "%s: %s -> %d/%d - %s -> %s",
                        description,
                        failure.requestId, failure.code, failure.detailedCode, failure.message,
                        failure.get(Transaction::class.java) ?: "no transaction")
            }

            override fun onSuccess(request: Request, transaction: Transaction) {
                // A non-null abortAttempted on success means an abort was tried but the
                // transaction still completed.
                val message = if (request.abortAttempted != null) {
                    "Processed cancellation, abort attempt unsuccessful: %s -> %s"
                } else {
                    "Processed cancellation: %s -> %s"
                }
                log(message, transaction.state, transaction)
            }

        }

        return client.transactionManager.requestFor(transaction) { request ->
            processCancellationRequest(log, transaction, delayMillis, request)
        }

    }

    /**
     * Illustrates how to abort a loyalty payment on the POS side.
     *
     * <p>When a loyalty token arrives and aborting is enabled, an abort is
     * attempted; otherwise half of the amount is returned.
     *
     * @param client  the client to use
     * @param amount  the amount of the payment
     * @param abort   true to enable aborting
     * @return the result of requesting the transaction from the transaction manager
     */
    @JvmStatic
    @JvmOverloads
    fun abortLoyaltyTransactionSample(client: Client, amount: Amount, abort: Boolean = true): Boolean {

        val log = client.log

        class LoyaltyPaymentTransaction(override val amount: Amount) : LoyaltyTransaction, RequestHandler {

            /**
             * Kept so onAbort can supply the amount after an accepted abort. It is null when no
             * reply is pending.
             */
            var callback: Action.Callback<Amount>? = null

            /**
             * The token is only logged here and never stored beyond this call.
             */
            override fun onAmount(request: Request, @ShortLived token: LoyaltyToken, callback: Action.Callback<Amount>) {
                log("Incoming loyalty token: %s -> %s", request, token)
                if (abort) {
                    // Stored before abort is called, so it is already set if onAbort follows.
                    this.callback = callback
                    if (callback.abort(request, 42, "POS app abort")) {
                        log("Loyalty payment abort attempted, waiting for Renbeza reply: %s", request)
                        // Returning leaves the amount request unanswered for now. onAbort supplies
                        // the amount later.
                        return
                    } else {
                        log("Cannot abort loyalty payment: %s", request)
                    }
                }
                // Reached when aborting is off or abort returned false. The reply is half of the
                // given amount.
                callback(request, amount / 2)
            }

            override fun onAbort(request: Request, completed: Boolean, failure: Failure) {
                // If the abort did not complete, the waiting callback gets the full amount
                // instead. Clearing the field afterwards stops a stored callback from being
                // answered again by a later onAbort.
                if (!completed) callback?.invoke(request, amount)
                callback = null
            }

            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                val description = when {
                    request == null                  -> "Could not get request id for loyalty payment"
                    failure.code == 800               -> "Loyalty payment aborted by POS app"
                    failure.code == 900               -> "Loyalty payment cancelled in Renbeza app"
                    request.abortAttempted != null -> "Could not process loyalty payment, abort attempt unsuccessful"
                    else                           -> "Could not process loyalty payment"
                }
                log(failure.asFailureException(request), "%s: %s -> %d/%d - %s -> %s",
                        description,
                        failure.requestId, failure.code, failure.detailedCode, failure.message,
                        failure.get(Transaction::class.java) ?: "no transaction")
            }

            override fun onSuccess(request: Request, transaction: Transaction) {
                val message = if (request.abortAttempted != null) {
                    "Processed loyalty payment, abort attempt unsuccessful: %s -> %s"
                } else {
                    "Processed loyalty payment: %s -> %s"
                }
                log(message, transaction.state, transaction)
            }

        }

        val transaction = LoyaltyPaymentTransaction(amount)
        // processLoyaltyRequest takes no delay, unlike the other samples. The abort decision is
        // made in onAmount.
        return client.transactionManager.requestFor(transaction) { request ->
            processLoyaltyRequest(log, transaction, request)
        }

    }

    /**
     * Illustrates how to abort a payment on the POS side.
     *
     * <p>The request is processed, and after a random delay an abort of the
     * request is attempted.
     *
     * @param client         the client to use
     * @param amount         the amount of the payment
     * @param randomDelayMillis the random delay to wait before attempting to abort
     * @return the result of requesting the transaction from the transaction manager
     */
    @JvmStatic
    @JvmOverloads
    fun abortPaymentTransactionSample(client: Client, amount: Amount, randomDelayMillis: Long = 2_000): Boolean {

        val log = client.log

        val transaction: PaymentTransaction = object : PaymentTransaction {

            override val amount: Amount = amount

            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                val description = when {
                    request == null             -> "Could not get request id for payment"
                    failure.code == 800         -> "Payment aborted by POS app"
                    failure.code == 900         -> "Payment cancelled in Renbeza app"
                    request.abortAttempted != null -> "Could not process payment, abort attempt unsuccessful"
                    else                        -> "Could not process payment"
                }
                log(failure.asFailureException(request), "%s: %s -> %d/%d - %s -> %s",
                        description,
                        failure.requestId, failure.code, failure.detailedCode, failure.message,
                        failure.get(Transaction::class.java) ?: "no transaction")
            }

            override fun onSuccess(request: Request, transaction: Transaction) {
                val message = if (request.abortAttempted != null) {
                    "Processed payment, abort attempt unsuccessful: %s -> %s"
                } else {
                    "Processed payment: %s -> %s"
                }
                log(message, transaction.state, transaction)
            }

        }

        return client.transactionManager.requestFor(transaction) { request ->
            processPaymentRequest(log, transaction, randomDelayMillis, request)
        }

    }

    /**
     * Illustrates how to abort a refund on the POS side.
     *
     * <p>The request is processed, and after a random delay an abort of the
     * request is attempted.
     *
     * @param client         the client to use
     * @param amount         the amount of the refund
     * @param randomDelayMillis the random delay to wait before attempting to abort
     * @return the result of requesting the transaction from the transaction manager
     */
    @JvmStatic
    @JvmOverloads
    fun abortRefundTransactionSample(client: Client, amount: Amount, randomDelayMillis: Long = 2_000): Boolean {

        val log = client.log

        val transaction: RefundTransaction = object : RefundTransaction {

            override val amount: Amount = amount

            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                val description = when {
                    request == null             -> "Could not get request id for refund"
                    failure.code == 800         -> "Refund aborted by POS app"
                    failure.code == 900         -> "Refund cancelled in Renbeza app"
                    request.abortAttempted != null -> "Could not process refund, abort attempt unsuccessful"
                    else                        -> "Could not process refund"
                }
                log(failure.asFailureException(request), "%s: %s -> %d/%d - %s -> %s",
                        description,
                        failure.requestId, failure.code, failure.detailedCode, failure.message,
                        failure.get(Transaction::class.java) ?: "no transaction")
            }

            override fun onSuccess(request: Request, transaction: Transaction) {
                val message = if (request.abortAttempted != null) {
                    "Processed refund, abort attempt unsuccessful: %s -> %s"
                } else {
                    "Processed refund: %s -> %s"
                }
                log(message, transaction.state, transaction)
            }

        }

        return client.transactionManager.requestFor(transaction) { request ->
            processRefundRequest(log, transaction, randomDelayMillis, request)
        }

    }

}
