/*
 * Each of the four samples starts one kind of transaction through its Caller on the client's
 * transaction manager, keeps the returned Request in an AtomicReference, and later tries to abort
 * it inside SamplesUtil.randomDelay. The result callback reads that same AtomicReference, so what
 * it logs depends on whether the request was stored before the callback fired. If the callback
 * runs before call returns, it sees null and logs that no request id was obtained. The logging
 * helpers turn the failure, the stored request and its abortAttempted flag into a single log line.
 */
package io.renbeza.client.samples

import io.renbeza.client.Action
import io.renbeza.client.Client
import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.CancellationTransaction
import io.renbeza.client.transaction.LoyaltyTransaction
import io.renbeza.client.transaction.PaymentTransaction
import io.renbeza.client.transaction.RefundTransaction

import java.util.concurrent.atomic.AtomicReference

/**
 * Examples on how to abort an ongoing transaction.
 */
public object AbortProcessTransactionCallSamples {


    /**
     * Trigger an abort routine during an ongoing cancellation process.
     *
     * @return Returns the cancellation [Request] returned by the call, if any.
     */
    @JvmStatic
    public fun abortCancellationTransactionSample(client: Client, referenceId: String? = null, delayMillis: Long = 2 * 1000): Request? {
        val log = client.log
        // The callback lambda is built before call returns, so it cannot name the request
        // directly. The AtomicReference lets the lambda read the request once it has been stored.
        val requestAtom: AtomicReference<Request?> = AtomicReference();
        // This set happens only after call returns, so any callback invoked synchronously inside
        // call still reads null here.
        requestAtom.set(
            CancellationTransaction.Caller.call(
            manager = client.transactionManager,
            requestId = referenceId,
            callback = { transaction, failure -> logCancellationResult(requestAtom, log, transaction, failure) }
        ));
        // When call returns null, no abort is scheduled and the method returns null.
        requestAtom.get().let { request ->
            if (request != null) {
                log("Got request id for cancellation: %s -> %s", request.id, request.action);
                // randomDelay receives delayMillis (default 2 * 1000 = 2000) together with the
                // abort block, so the abort is not issued at once.
                SamplesUtil.randomDelay(delayMillis) {
                    // abort takes the code 42 and a reason text. A true result only means the
                    // attempt was made; the real outcome reaches logCancellationResult through the
                    // callback.
                    when (request.abort(42, "POS app abort")) {
                        true -> log("Cancellation abort attempted: %s", request);
                        false -> log("Cannot abort cancellation: %s", request);
                    }
                }
            }
        }
        // The request is read again from the atom rather than taken from the let variable; nothing
        // in this method changes it in between.
        return requestAtom.get()
    }

    /**
     * Trigger an abort routine during an ongoing loyalty payment process.
     *
     * @return Returns the loyalty [Request] returned by the call, if any.
     */
    @JvmStatic
    public fun abortLoyaltyTransactionSample(client: Client, amount: Amount, scheme: Scheme? = null, delayMillis: Long = 2 * 1000): Request? {
        val log = client.log
        val requestAtom: AtomicReference<Request?> = AtomicReference();
        // Same shape as the cancellation sample, but the loyalty call also passes onAmountHandler,
        // so the amount prompt is answered by invokeWithHalfAmount.
        requestAtom.set(
            LoyaltyTransaction.Caller.call(
            manager = client.transactionManager,
            amount = amount,
            scheme = scheme,
            onAmountHandler = { request, token, callback -> invokeWithHalfAmount(amount, request, token, callback) },
            callback = { transaction, failure -> logLoyaltyResult(requestAtom, log, transaction, failure) }
        ));
        requestAtom.get().let { request ->
            if (request != null) {
                log("Got request id for loyalty payment: %s -> %s", request.id, request.action);
                // The abort is scheduled only when a request came back; with a null request the
                // sample just returns null.
                SamplesUtil.randomDelay(delayMillis) {
                    when (request.abort(42, "POS app abort")) {
                        true -> log("Loyalty payment abort attempted: %s", request);
                        false -> log("Cannot abort loyalty payment: %s", request);
                    }
                }
            }
        }
        return requestAtom.get()
    }

    /**
     * Trigger an abort routine during an ongoing payment process.
     *
     * @return Returns the payment [Request] returned by the call, if any.
     */
    @JvmStatic
    public fun abortPaymentTransactionSample(client: Client, amount: Amount, delayMillis: Long = 2 * 1000): Request? {
        val log = client.log
        val requestAtom: AtomicReference<Request?> = AtomicReference();
        // The payment callback goes to logPaymentResult, which reads the same requestAtom to
        // decide its message.
        requestAtom.set(
            PaymentTransaction.Caller.call(
            manager = client.transactionManager,
            amount = amount,
            callback = { transaction, failure -> logPaymentResult(requestAtom, log, transaction, failure) }
        ));
        requestAtom.get().let { request ->
            if (request != null) {
                log("Got request id for payment: %s -> %s", request.id, request.action);
                SamplesUtil.randomDelay(delayMillis) {
                    when (request.abort(42, "POS app abort")) {
                        true -> log("Payment abort attempted: %s", request);
                        false -> log("Cannot abort payment: %s", request);
                    }
                }
            }
        }
        return requestAtom.get()
    }

    /**
     * Trigger an abort routine during an ongoing refund process.
     *
     * @return Returns the refund [Request] returned by the call, if any.
     */
    @JvmStatic
    public fun abortRefundTransactionSample(client: Client, amount: Amount, delayMillis: Long = 2 * 1000): Request? {
        val log = client.log
        val requestAtom: AtomicReference<Request?> = AtomicReference();
        // The refund follows the same flow as the payment: it stores the request, schedules the
        // abort, and the callback logs through logRefundResult.
        requestAtom.set(
            RefundTransaction.Caller.call(
            manager = client.transactionManager,
            amount = amount,
            callback = { transaction, failure -> logRefundResult(requestAtom, log, transaction, failure) }
        ));
        requestAtom.get().let { request ->
            if (request != null) {
                log("Got request id for refund: %s -> %s", request.id, request.action);
                SamplesUtil.randomDelay(delayMillis) {
                    when (request.abort(42, "POS app abort")) {
                        true -> log("Refund abort attempted: %s", request);
                        false -> log("Cannot abort refund: %s", request);
                    }
                }
            }
        }
        return requestAtom.get()
    }

    /**
     * This replies through the callback with amount / 2, using Amount's own division operator; the
     * token is ignored.
     */
    @JvmStatic fun invokeWithHalfAmount(amount: Amount, request: Request, token: LoyaltyToken, callback: Action.Callback<Amount>) {
        callback(request, amount / 2);
    }
    /**
     * Decision tree for the message: no failure means processed; a failure with no stored request
     * means the request id was missing; code 800 is logged as a POS abort; any other code means
     * processing failed. Both the success and the other-failure messages mention an abort attempt
     * when abortAttempted is non-null.
     */
    @JvmStatic fun logCancellationResult(reqAtom: AtomicReference<Request?>, log: Logger, transaction: Transaction?, failure: Failure?) {
        // txId holds the Transaction itself, or the text "no transaction" when it is null, and
        // either is formatted through %s.
        val txId = transaction ?: "no transaction"
        // The request is read when the callback runs, not when the call was made.
        val request = reqAtom.get()
        when (failure) {
            // On success, a non-null abortAttempted means an abort was tried but the transaction
            // still completed. The elvis covers both a null request and a null flag.
            null -> request?.abortAttempted?.let {
                log("Processed cancellation, abort attempt unsuccessful: %s", txId)
            } ?: log("Processed cancellation: %s", txId)

            else -> when (request) {
                // A failure with no stored request gets a message without txId.
                null -> log(failure.asFailureException(), "Could not get request id for cancellation")
                else -> when (failure.code) {
                    // Code 800 is checked before abortAttempted, so that code always gets the
                    // aborted-by-POS-app message.
                    800 -> log(failure.asFailureException(), "Cancellation aborted by POS app: %s", txId)
                    else -> request.abortAttempted?.let {
                        // For any other code, the message adds the unsuccessful-abort note only
                        // when abortAttempted is non-null.
                        log(failure.asFailureException(), "Could not process cancellation, abort attempt unsuccessful: %s", txId)
                    } ?: log(failure.asFailureException(), "Could not process cancellation: %s", txId)
                }
            }
        }
    }

    /**
     * Same decision tree as logCancellationResult, with loyalty payment wording.
     */
    @JvmStatic fun logLoyaltyResult(reqAtom: AtomicReference<Request?>, log: Logger, transaction: Transaction?, failure: Failure?) {
        val txId = transaction ?: "no transaction"
        val request = reqAtom.get()
        when (failure) {
            null -> request?.abortAttempted?.let {
                log("Processed loyalty payment, abort attempt unsuccessful: %s", txId)
            } ?: log("Processed loyalty payment: %s", txId)

            else -> when (request) {
                null -> log(failure.asFailureException(), "Could not get request id for loyalty payment")
                else -> when (failure.code) {
                    // Failure code 800 again selects the abort message ahead of the abortAttempted
                    // check.
                    800 -> log(failure.asFailureException(), "loyalty payment aborted by POS app: %s", txId)
                    else -> request.abortAttempted?.let {
                        log(failure.asFailureException(), "Could not process loyalty payment, abort attempt unsuccessful: %s", txId)
                    } ?: log(failure.asFailureException(), "Could not process loyalty payment: %s", txId)
                }
            }
        }
    }

    /**
     * Same decision tree as logCancellationResult, with payment wording.
     */
    @JvmStatic fun logPaymentResult(reqAtom: AtomicReference<Request?>, log: Logger, transaction: Transaction?, failure: Failure?) {
        val txId = transaction ?: "no transaction"
        val request = reqAtom.get()
        when (failure) {
            // Success with a recorded abort attempt means the payment finished despite the abort.
            null -> request?.abortAttempted?.let {
                log("Processed payment, abort attempt unsuccessful: %s", txId)
            } ?: log("Processed payment: %s", txId)

            else -> when (request) {
                null -> log(failure.asFailureException(), "Could not get request id for payment")
                else -> when (failure.code) {
                    800 -> log(failure.asFailureException(), "Payment aborted by POS app: %s", txId)
                    else -> request.abortAttempted?.let {
                        log(failure.asFailureException(), "Could not process payment, abort attempt unsuccessful: %s", txId)
                    } ?: log(failure.asFailureException(), "Could not process payment: %s", txId)
                }
            }
        }
    }

    /**
     * Same decision tree as logCancellationResult, with refund wording.
     */
    @JvmStatic fun logRefundResult(reqAtom: AtomicReference<Request?>, log: Logger, transaction: Transaction?, failure: Failure?) {
        val txId = transaction ?: "no transaction"
        val request = reqAtom.get()
        when (failure) {
            null -> request?.abortAttempted?.let {
                log("Processed refund, abort attempt unsuccessful: %s", txId)
            } ?: log("Processed refund: %s", txId)

            else -> when (request) {
                // Reached when the refund failed before requestAtom held a request.
                null -> log(failure.asFailureException(), "Could not get request id for refund")
                else -> when (failure.code) {
                    800 -> log(failure.asFailureException(), "Refund aborted by POS app: %s", txId)
                    else -> request.abortAttempted?.let {
                        log(failure.asFailureException(), "Could not process refund, abort attempt unsuccessful: %s", txId)
                    } ?: log(failure.asFailureException(), "Could not process refund: %s", txId)
                }
            }
        }
    }


}
