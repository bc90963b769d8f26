/*
 * Each sample runs one transaction (payment, cancellation, loyalty payment or refund) in a
 * GlobalScope.async job. From the calling coroutine it then calls abort on that job with code 42,
 * inside the block given to SamplesUtil.randomDelay, and finally awaits the job. An AtomicBoolean
 * records what abort returned, and the job reads it only to choose its log wording, never to
 * change its result. Each transaction type has two forms: call throws FailureException, while
 * callCatching returns an outcome split into transaction and failure.
 */
package io.renbeza.client.samples

import io.renbeza.client.Client
import io.renbeza.client.FailureException
import io.renbeza.client.abort
import io.renbeza.client.component1
import io.renbeza.client.component2
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.CancellationTransaction
import io.renbeza.client.transaction.LoyaltyTransaction
import io.renbeza.client.transaction.PaymentTransaction
import io.renbeza.client.transaction.RefundTransaction
import io.renbeza.client.transaction.call
import io.renbeza.client.transaction.callCatching
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

/**
 * The object holds no state, so each call gets its own flag and job, and concurrent calls share
 * nothing.
 */
object AbortProcessTransactionCallSuspendSamples {

    /**
     * The job yields the transaction on success or null after a FailureException, and that value
     * is what this method returns; delay is only forwarded to SamplesUtil.randomDelay.
     */
    suspend fun abortPaymentTransactionSample(client: Client, amount: Amount, delay: Long = 2_000): Transaction? {
        val log = client.log

        // The abort block writes this flag and the job reads it, possibly on another thread, hence
        // the atomic type. If the payment finishes before the abort block runs, the job reads
        // false and logs the plain message even if abort later returns true.
        val ab = AtomicBoolean(false)
        // GlobalScope binds the job to no caller scope, so cancelling the calling coroutine does
        // not cancel it; async rather than launch lets the result be awaited at the end.
        val job = GlobalScope.async {
            try {
                // The throwing form takes the transaction manager rather than the client, and a
                // failure reaches the catch below as FailureException.
                val transaction = PaymentTransaction.call(client.transactionManager, amount = amount)

                val message = if (ab.get()) "Processed payment, abort attempt unsuccessful: %s -> %s" else "Processed payment: %s -> %s"
                log(message, transaction.state, transaction)

                transaction
            } catch (e: FailureException) {
                // Code 800 is checked before the flag. A failure with code 800 logs "Payment
                // aborted" even while the flag is false, whereas code 500 with the flag true logs
                // that the abort attempt was unsuccessful.
                val message =
                    if (e.failure.code == 800) "Payment aborted"
                    else if (ab.get()) "Could not process payment, abort attempt unsuccessful"
                    else "Could not process payment"
                // The exception is passed ahead of the format string, and the %d/%d pair prints
                // the code followed by the detailed code.
                log(e, "%s: %s -> %d/%d - %s", message, e.failure.requestId, e.failure.code, e.failure.detailedCode, e.failure.message)
                null
            }
        }

        SamplesUtil.randomDelay(delay) {
            // abort returns a Boolean that only drives the flag and this log line; the job alone
            // decides the value returned below.
            val aborted = job.abort(code = 42, reason = "POS app abort")
            ab.set(aborted)
            if (aborted) log("Payment abort attempted: %s", job)
            else log("Cannot abort payment: %s", job)
        }

        // await suspends until the job completes; only FailureException is caught inside it, so
        // any other exception from the job is rethrown here.
        return job.await()
    }

    /**
     * Same flow as abortPaymentTransactionSample, but callCatching takes the client and reports a
     * failed payment through its outcome, so a null check on failure replaces the try/catch.
     */
    suspend fun abortPaymentTransactionOutcomeSample(client: Client, amount: Amount, delay: Long = 2_000): Transaction? {
        val log = client.log

        val ab = AtomicBoolean(false)
        val job = GlobalScope.async {
            val outcome = PaymentTransaction.callCatching(client, amount = amount)
            // The component1 and component2 functions imported from io.renbeza.client split the
            // outcome into a nullable transaction and a nullable failure, and a non-null failure
            // selects the error branch.
            val (transaction, failure) = outcome

            if (failure != null) {
                val message =
                    if (failure.code == 800) "Payment aborted"
                    else if (ab.get()) "Could not process payment, abort attempt unsuccessful"
                    else "Could not process payment"
                // The failure carries its own error, which is logged where the exception form
                // passes the caught exception.
                log(failure.error, "%s: %s -> %d/%d - %s", message, failure.requestId, failure.code, failure.detailedCode, failure.message)
            } else {
                val message = if (ab.get()) "Processed payment, abort attempt unsuccessful: %s -> %s" else "Processed payment: %s -> %s"
                // transaction is nullable in this form, so its state is read with a safe call; the
                // job returns transaction unchanged whichever branch ran.
                log(message, transaction?.state, transaction)
            }

            transaction
        }

        SamplesUtil.randomDelay(delay) {
            val aborted = job.abort(code = 42, reason = "POS app abort")
            ab.set(aborted)
            if (aborted) log("Payment abort attempted: %s", job)
            else log("Cannot abort payment: %s", job)
        }

        return job.await()
    }

    /**
     * transactionId defaults to null and is forwarded unchanged; otherwise this mirrors the
     * payment sample with cancellation wording.
     */
    suspend fun abortCancellationTransactionSample(client: Client, transactionId: String? = null, delay: Long = 2_000): Transaction? {
        val log = client.log

        val ab = AtomicBoolean(false)
        val job = GlobalScope.async {
            try {
                val transaction = CancellationTransaction.call(client.transactionManager, transactionId = transactionId)

                val message = if (ab.get()) "Processed cancellation, abort attempt unsuccessful: %s -> %s" else "Processed cancellation: %s -> %s"
                log(message, transaction.state, transaction)

                transaction
            } catch (e: FailureException) {
                val message =
                    if (e.failure.code == 800) "Cancellation aborted"
                    else if (ab.get()) "Could not process cancellation, abort attempt unsuccessful"
                    else "Could not process cancellation"
                log(e, "%s: %s -> %d/%d - %s", message, e.failure.requestId, e.failure.code, e.failure.detailedCode, e.failure.message)
                null
            }
        }

        // The job is already running when this block executes, so abort races the cancellation;
        // the job sees the flag set here only if it reads it afterwards.
        SamplesUtil.randomDelay(delay) {
            val aborted = job.abort(code = 42, reason = "POS app abort")
            ab.set(aborted)
            if (aborted) log("Cancellation abort attempted: %s", job)
            else log("Cannot abort cancellation: %s", job)
        }

        return job.await()
    }

    /**
     * This is the outcome form of the cancellation sample, and its log wording still tests code
     * 800 first and the abort flag second.
     */
    suspend fun abortCancellationTransactionOutcomeSample(client: Client, transactionId: String? = null, delay: Long = 2_000): Transaction? {
        val log = client.log

        val ab = AtomicBoolean(false)
        val job = GlobalScope.async {
            val outcome = CancellationTransaction.callCatching(client, transactionId = transactionId)

            val (transaction, failure) = outcome

            if (failure != null) {
                val message =
                    if (failure.code == 800) "Cancellation aborted"
                    else if (ab.get()) "Could not process cancellation, abort attempt unsuccessful"
                    else "Could not process cancellation"
                log(failure.error, "%s: %s -> %d/%d - %s", message, failure.requestId, failure.code, failure.detailedCode, failure.message)
            } else {
                val message = if (ab.get()) "Processed cancellation, abort attempt unsuccessful: %s -> %s" else "Processed cancellation: %s -> %s"
                log(message, transaction?.state, transaction)
            }

            transaction
        }

        SamplesUtil.randomDelay(delay) {
            val aborted = job.abort(code = 42, reason = "POS app abort")
            ab.set(aborted)
            if (aborted) log("Cancellation abort attempted: %s", job)
            else log("Cannot abort cancellation: %s", job)
        }

        // The returned transaction is null whenever the job passed null out of the outcome.
        return job.await()
    }

    /**
     * scheme is optional and forwarded with the amount; past that the flow follows the payment
     * sample.
     */
    suspend fun abortLoyaltyTransactionSample(client: Client, amount: Amount, scheme: Scheme? = null, delay: Long = 2_000): Transaction? {
        val log = client.log

        val ab = AtomicBoolean(false)
        // The lambda ignores its second argument and answers through callback with the original
        // request and amount / 2, computed by Amount's division operator.
        val job = GlobalScope.async {
            try {
                // Requests half of the original amount once the loyalty token is known
                val transaction = LoyaltyTransaction.call(client.transactionManager, amount = amount, scheme = scheme) { request, _, callback ->
                    callback(request, amount / 2)
                }

                val message = if (ab.get()) "Processed loyalty payment, abort attempt unsuccessful: %s -> %s" else "Processed loyalty payment: %s -> %s"
                log(message, transaction.state, transaction)

                transaction
            } catch (e: FailureException) {
                val message =
                    if (e.failure.code == 800) "Loyalty payment aborted"
                    else if (ab.get()) "Could not process loyalty payment, abort attempt unsuccessful"
                    else "Could not process loyalty payment"
                log(e, "%s: %s -> %d/%d - %s", message, e.failure.requestId, e.failure.code, e.failure.detailedCode, e.failure.message)
                null
            }
        }

        // The same abort call as the other samples; its result changes only the wording the
        // loyalty job picks.
        SamplesUtil.randomDelay(delay) {
            val aborted = job.abort(code = 42, reason = "POS app abort")
            ab.set(aborted)
            if (aborted) log("Loyalty payment abort attempted: %s", job)
            else log("Cannot abort loyalty payment: %s", job)
        }

        return job.await()
    }

    /**
     * This is the outcome form of the loyalty sample, and it passes callCatching the same
     * half-amount callback.
     */
    suspend fun abortLoyaltyTransactionOutcomeSample(client: Client, amount: Amount, scheme: Scheme? = null, delay: Long = 2_000): Transaction? {
        val log = client.log

        val ab = AtomicBoolean(false)
        val job = GlobalScope.async {
            // Requests half of the original amount once the loyalty token is known
            val outcome = LoyaltyTransaction.callCatching(client, amount = amount, scheme = scheme) { request, _, callback ->
                callback(request, amount / 2)
            }

            // A failure here includes an abort reported with code 800, which produces the "Loyalty
            // payment aborted" wording.
            val (transaction, failure) = outcome

            if (failure != null) {
                val message =
                    if (failure.code == 800) "Loyalty payment aborted"
                    else if (ab.get()) "Could not process loyalty payment, abort attempt unsuccessful"
                    else "Could not process loyalty payment"
                log(failure.error, "%s: %s -> %d/%d - %s", message, failure.requestId, failure.code, failure.detailedCode, failure.message)
            } else {
                val message = if (ab.get()) "Processed loyalty payment, abort attempt unsuccessful: %s -> %s" else "Processed loyalty payment: %s -> %s"
                log(message, transaction?.state, transaction)
            }

            transaction
        }

        SamplesUtil.randomDelay(delay) {
            val aborted = job.abort(code = 42, reason = "POS app abort")
            ab.set(aborted)
            if (aborted) log("Loyalty payment abort attempted: %s", job)
            else log("Cannot abort loyalty payment: %s", job)
        }

        return job.await()
    }

    /**
     * The refund follows the payment sample's flow and returns the refund transaction or null
     * after a FailureException.
     */
    suspend fun abortRefundTransactionSample(client: Client, amount: Amount, delay: Long = 2_000): Transaction? {
        val log = client.log

        val ab = AtomicBoolean(false)
        val job = GlobalScope.async {
            try {
                val transaction = RefundTransaction.call(client.transactionManager, amount = amount)

                val message = if (ab.get()) "Processed refund, abort attempt unsuccessful: %s -> %s" else "Processed refund: %s -> %s"
                log(message, transaction.state, transaction)

                transaction
            } catch (e: FailureException) {
                val message =
                    if (e.failure.code == 800) "Refund aborted"
                    else if (ab.get()) "Could not process refund, abort attempt unsuccessful"
                    else "Could not process refund"
                log(e, "%s: %s -> %d/%d - %s", message, e.failure.requestId, e.failure.code, e.failure.detailedCode, e.failure.message)
                null
            }
        }

        SamplesUtil.randomDelay(delay) {
            val aborted = job.abort(code = 42, reason = "POS app abort")
            ab.set(aborted)
            if (aborted) log("Refund abort attempted: %s", job)
            else log("Cannot abort refund: %s", job)
        }

        return job.await()
    }

    /**
     * This is the outcome form of the refund sample: a failure is logged from the outcome, and the
     * job still returns the possibly null transaction.
     */
    suspend fun abortRefundTransactionOutcomeSample(client: Client, amount: Amount, delay: Long = 2_000): Transaction? {
        val log = client.log

        val ab = AtomicBoolean(false)
        val job = GlobalScope.async {
            val outcome = RefundTransaction.callCatching(client, amount = amount)
            val (transaction, failure) = outcome

            if (failure != null) {
                val message =
                    if (failure.code == 800) "Refund aborted"
                    else if (ab.get()) "Could not process refund, abort attempt unsuccessful"
                    else "Could not process refund"
                log(failure.error, "%s: %s -> %d/%d - %s", message, failure.requestId, failure.code, failure.detailedCode, failure.message)
            } else {
                val message = if (ab.get()) "Processed refund, abort attempt unsuccessful: %s -> %s" else "Processed refund: %s -> %s"
                log(message, transaction?.state, transaction)
            }

            transaction
        }

        SamplesUtil.randomDelay(delay) {
            val aborted = job.abort(code = 42, reason = "POS app abort")
            ab.set(aborted)
            if (aborted) log("Refund abort attempted: %s", job)
            else log("Cannot abort refund: %s", job)
        }

        // await is reached only after the block given to SamplesUtil.randomDelay has finished, and
        // it returns the job's transaction or null.
        return job.await()
    }

}
