/*
 * Sample suspend functions that fetch batches, transactions and receipts and write the results to
 * the client's log. They show two error styles. The callCatching variants take the client and
 * return an outcome that is destructured into a value-or-null and a failure-or-null, and that
 * outcome is checked inline. The call variants take client.transactionManager and throw
 * FailureException, which a try/catch around the whole body logs. getBatchesSample feeds its first
 * batch number into getTransactionsSample, and getEndOfDaySample nests a transactions query inside
 * each batch to build per-scheme totals.
 */
package io.renbeza.client.samples

import io.renbeza.client.Client
import io.renbeza.client.Entity
import io.renbeza.client.FailureException
import io.renbeza.client.Tier
import io.renbeza.client.chunk
import io.renbeza.client.component1
import io.renbeza.client.component2
import io.renbeza.client.isSuccessNull
import io.renbeza.client.toResult
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionStates
import io.renbeza.client.domain.TransactionTypes
import io.renbeza.client.domain.amountOf
import io.renbeza.client.transaction.GetBatches
import io.renbeza.client.transaction.GetReceipt
import io.renbeza.client.transaction.GetTransaction
import io.renbeza.client.transaction.GetTransactions
import io.renbeza.client.transaction.call
import io.renbeza.client.transaction.callCatching
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object GetTransactionCallSuspendSamples {

    /**
     * The failure is checked first, so the batch list is read only when no failure came back; a
     * null list and an empty list both end in "No batches".
     */
    suspend fun getBatchesOutcomeSample(client: Client) {

        // Method 1: Catch exception without result inline so it can be logged

        val log = client.log

        // Destructuring works through the imported component1/component2 extensions on the
        // outcome, giving the value and the failure in that order.
        val (batchesOrNull, failureOrNull) = GetBatches.callCatching(client)

        if (failureOrNull != null) {
            // The failure carries both the underlying error, logged as the throwable, and a
            // request id, which goes into the message.
            log(failureOrNull.error, "Could not get batches: %s", failureOrNull.requestId)
        } else if (batchesOrNull != null && batchesOrNull.isNotEmpty()) {
            log("Got %d batch(es): %s", batchesOrNull.size, batchesOrNull)
        } else log("No batches")

    }

    suspend fun getBatchesSample(client: Client) {

        // Method 2: Throw exception on failure and use the favourable value directly

        val log = client.log

        try {

            // Unlike callCatching, this takes the transaction manager rather than the client, and
            // any failure surfaces as FailureException in the catch below.
            val batches = GetBatches.call(client.transactionManager)

            val size = batches.size
            // This early return is what makes the batches[0] access further down safe from an
            // empty list.
            if (size == 0) {
                log("No batches")
                return
            }

            // getTransactionsSample catches its own FailureException, so a failure while listing
            // the first batch's transactions is logged there and never reaches this catch.
            log("Got %d batch(es): %s", size, batches)

            // get first batch number
            val batchNumber = batches[0].batchNumber

            // get transactions within batch number
            getTransactionsSample(client, batchNumber)

        } catch (x: FailureException) {
            log(x, "Could not get batches")
        }
    }

    /**
     * localDate must use the "dd-MM-yyyy" pattern built below, and null selects every date.
     * batchLimit goes to both the batches and the per-batch transactions queries. tier and entity
     * only narrow the transactions query, and entity takes precedence over tier in the header
     * line.
     */
    suspend fun getEndOfDaySample(client: Client,
                                  batchLimit: Long? = 42,
                                  localDate: String? = null,
                                  tier: Tier? = null,
                                  entity: Entity? = null,
                                  locale: Locale = Locale.getDefault()) {

        val log = client.log

        try {

            val dtf = SimpleDateFormat("dd-MM-yyyy", locale)

            val batches = GetBatches.call(client.transactionManager, batchLimit)
            // The chunk metadata may be null; when present, its capped flag marks a result cut
            // short by the limit.
            val batchesChunk = batches.chunk()

            // limit results to local date
            val filteredBatches =
                batches.filter { batch ->
                    // 'null' means any / all
                    localDate == null || dtf.format(Date(batch.date)) == localDate
                }.groupBy { batch -> dtf.format(batch.date) }

            // filteredBatches is a map keyed by formatted date, so the "Filtered batches" count
            // further down is the number of distinct dates, not the number of batches.
            log("Date:             %s", localDate ?: "any")
            if (entity != null)
                log("Entity:           %s", entity)
            else
                log("Origin:           %s", tier ?: "any")
            log("Locale:           %s", locale)
            // "(capped!)" is printed only when chunk metadata exists and reports capping; a null
            // chunk counts as uncapped.
            if (batchesChunk != null && batchesChunk.capped) {
                log("All batches:      %d (capped!)", batches.size)
            } else {
                log("All batches:      %d", batches.size)
            }
            log("Filtered batches: %d", filteredBatches.size)

            // groupBy keeps the order in which dates first appear. The inner batches here shadows
            // the full list fetched above.
            filteredBatches.forEach { (title, batches) ->

                log("End-of-day report date: %s", title)
                log("----------------------------------")

                batches.forEach { batch ->

                    // narrow down search to batch number
                    val transactions = GetTransactions.call(client.transactionManager, batch.batchNumber, tier, entity, batchLimit)
                    // The total printed below is the chunk's end when a chunk exists, and the list
                    // size otherwise.
                    val transactionsChunk = transactions.chunk()
                    // Only COMPLETED transactions enter the sums; the other states appear only in
                    // the "All transactions" count.
                    val completedTransactions = transactions.filter { tx -> tx.state == TransactionStates.COMPLETED }

                    // Every sum starts from a zero in the batch's own currency, so all additions
                    // stay in that currency.
                    val zero = amountOf(0L, batch.currency)

                    log("* Currency:               %s", batch.currency)
                    log("- Batch number:           %s", batch.batchNumber)
                    if (transactionsChunk != null && transactionsChunk.capped) {
                        log("- All transactions:       %d (capped!)", transactionsChunk.end)
                    } else {
                        log("- All transactions:       %d", transactionsChunk?.end ?: transactions.size)
                    }
                    log("- Completed transactions: %d", completedTransactions.size)

                    // Each total pairs a summed amount with a transaction count; the totals are
                    // reset for every batch.
                    var totalPurchase: Pair<Amount, Int> = zero to 0
                    var totalRefund: Pair<Amount, Int> = zero to 0
                    var totalUnknown: Pair<Amount, Int> = zero to 0

                    if (completedTransactions.isNotEmpty()) {

                        // The minimum is read from the last element and the maximum from the
                        // first, so the labels depend on the order in which the list arrives.
                        log("- Min STAN:               %s", completedTransactions.last().auditNumber)
                        log("- Max STAN:               %s", completedTransactions.first().auditNumber)

                        // Values are nullable, so a scheme's first transaction finds null and
                        // starts a fresh (amount, 1) pair.
                        val purchases = HashMap<String, Pair<Amount, Int>?>()
                        val refunds = HashMap<String, Pair<Amount, Int>?>()
                        val unknowns = HashMap<String, Pair<Amount, Int>?>()
                        // Scheme output follows the order in which schemes first appear among the
                        // completed transactions.
                        val schemes = LinkedHashSet<String>() // preserve insertion order
                        completedTransactions.forEach { tx ->

                            val amount = tx.amount
                            val scheme = tx.aid.scheme

                            schemes.add(scheme)

                            when (tx.type) {
                                // For example, purchases of 500 and 300 minor units under one
                                // scheme give (800, 2).
                                TransactionTypes.PURCHASE -> {
                                    val purchase = purchases[scheme]
                                    purchases[scheme] =
                                        if (purchase == null) amount to 1
                                        else purchase.first + amount to purchase.second + 1
                                }
                                // Refunds are stored as negative sums. Refunds of 200 and 100 give
                                // (-300, 2), so adding purchases and refunds later yields the net
                                // amount.
                                TransactionTypes.REFUND -> {
                                    val refund = refunds[scheme]
                                    refunds[scheme] =
                                        if (refund == null) amount.negated() to 1
                                        else refund.first - amount to refund.second + 1
                                }
                                else -> {
                                    // Any type other than purchase or refund is summed here with a
                                    // positive sign.
                                    val unknown = unknowns[scheme]
                                    unknowns[scheme] =
                                        if (unknown == null) amount to 1
                                        else unknown.first + amount to unknown.second + 1
                                }
                            }
                        }

                        schemes.forEach { scheme ->

                            log("- Scheme:                 %s", scheme)

                            // The infix to binds tighter than the elvis operator, so a scheme with
                            // no entry of this type falls back to the pair (zero, 0).
                            val purchase = purchases[scheme] ?: zero to 0
                            val refund = refunds[scheme] ?: zero to 0
                            val unknown = unknowns[scheme] ?: Pair(zero, 0)

                            // Scheme sums are folded into the batch totals. Purchases and refunds
                            // are always added; unknowns are added only under the check below.
                            totalPurchase = totalPurchase.first + purchase.first to totalPurchase.second + purchase.second
                            totalRefund = totalRefund.first + refund.first to totalRefund.second + refund.second

                            log("  Purchases:              %d = %s", purchase.second, purchase.first.forDisplay(locale))
                            log("  Refunds:                %d = %s", refund.second, refund.first.forDisplay(locale))

                            // Unknown amounts are shown and added to the total only when their sum
                            // is positive; a zero or negative sum is left out of both.
                            if (unknown.first.minor > 0) {
                                log("  Unknowns:       %d = %s", unknown.second, unknown.first.forDisplay(locale))
                                totalUnknown = totalUnknown.first + unknown.first to totalUnknown.second + unknown.second
                            }
                        }
                    }

                    // These lines print even when there are no completed transactions, and then
                    // show 0 with a zero amount.
                    log("= Total purchase:         %d = %s", totalPurchase.second, totalPurchase.first.forDisplay(locale))
                    log("= Total refund:           %d = %s", totalRefund.second, totalRefund.first.forDisplay(locale))
                    // Because refunds are negative, this is the net figure: 800 in purchases plus
                    // -300 in refunds prints 500.
                    log("= Total:                  %s", (totalPurchase.first + totalRefund.first).forDisplay(locale))

                    if (totalUnknown.first.minor > 0) {
                        log("= Total unknown:          %d = %s", totalUnknown.second, totalUnknown.first.forDisplay(locale))
                    }
                }
            }
        } catch (x: FailureException) {
            // A failure from the batches query or from any per-batch transactions query ends the
            // whole report, including any dates not yet printed.
            log(x, "Could not generate End-of-Day report(s)")
        }
    }

    /**
     * Four outcomes are logged. A failure comes first; a null receipt means not found; a receipt
     * whose locale differs from a requested one is reported as such; anything else is a plain
     * success.
     */
    suspend fun getReceiptOutcomeSample(client: Client, transactionId: String, locale: Locale? = null) {

        // Method 1: Catch exception without result inline so it can be logged

        val log = client.log

        // The requested locale is forwarded as given; null leaves the choice of locale to the
        // call.
        val (receiptOrNull, failureOrNull) = GetReceipt.callCatching(client, transactionId, locale)

        if (failureOrNull != null) {
            log(failureOrNull.error, "Could not get receipt: %s", transactionId)
        } else if (receiptOrNull == null) {
            log("No such receipt: %s", transactionId)
        } else if (locale != null && locale != receiptOrNull.locale) {
            log("Got localised receipt in different locale: %s -> %s (%s): %s", transactionId, receiptOrNull.locale, locale, receiptOrNull)
        } else {
            log("Got localised receipt: %s -> %s: %s", transactionId, receiptOrNull.locale, receiptOrNull)
        }
    }

    suspend fun getReceiptSample(client: Client, transactionId: String, locale: Locale? = null) {

        // Method 2: Throw exception on failure and use the favourable value directly

        val log = client.log

        try {

            // A null result means no such receipt, while a failure throws and is caught below.
            val receipt = GetReceipt.call(client.transactionManager, transactionId, locale)

            if (receipt == null) {
                log("No such receipt: %s", transactionId)
            } else if (locale != null && locale != receipt.locale) {
                log("Got localised receipt in different locale: %s -> %s (%s): %s", transactionId, receipt.locale, locale, receipt)
            } else {
                log("Got localised receipt: %s -> %s: %s", transactionId, receipt.locale, receipt)
            }

        } catch (x: FailureException) {
            log(x, "Could not get receipt: %s", transactionId)
        }
    }

    /**
     * Only the value is checked, so a failure and a plain not-found both log "No such
     * transaction"; the failure's error, if any, is attached as the throwable.
     */
    suspend fun getTransactionOutcomeSample(client: Client, transactionId: String): Transaction? {

        // Method 1: Catch exception without result inline / implicitly

        val log = client.log

        // The function returns the value as received, so a caller sees null both when the lookup
        // failed and when nothing was found.
        val (transactionOrNull, failureOrNull) = GetTransaction.callCatching(client, transactionId)

        if (transactionOrNull == null) {
            log(failureOrNull?.error, "No such transaction: %s", transactionId)
        } else {
            log("Got transaction with state: %s -> %s: %s", transactionId, transactionOrNull.state, transactionOrNull)
        }

        return transactionOrNull
    }

    suspend fun getTransactionResultSample(client: Client, transactionId: String): Transaction? {

        // Method 1: Catch exception without result inline / explicitly

        val log = client.log

        val outcome = GetTransaction.callCatching(client, transactionId)
        // Converting the outcome to a Result lets the standard getOrNull and exceptionOrNull
        // accessors take the place of destructuring.
        val result = outcome.toResult()

        val transactionOrNull = result.getOrNull()
        val failure = result.exceptionOrNull()

        if (transactionOrNull == null) {
            // isSuccessNull marks a successful call that found nothing, and in that case no
            // throwable is logged.
            log(if (result.isSuccessNull) null else failure, "No such transaction: %s", transactionId)
        } else {
            log("Got transaction with state: %s -> %s: %s", transactionId, transactionOrNull.state, transactionOrNull)
        }

        return transactionOrNull
    }

    /**
     * null is returned both when nothing was found and when the call failed; only the log tells
     * the two apart.
     */
    suspend fun getTransactionSample(client: Client, transactionId: String): Transaction? {

        // Method 2: Throw exception on failure and use the favourable value directly

        val log = client.log

        try {

            val transaction = GetTransaction.call(client.transactionManager, transactionId)

            if (transaction == null) {
                log("No such transaction: %s", transactionId)
                return null
            } else {
                log("Got transaction with state: %s -> %s: %s", transactionId, transaction.state, transaction)
                return transaction
            }
        } catch (x: FailureException) {
            log(x, "Could not get transaction: %s", transactionId)
            return null
        }
    }

    suspend fun getTransactionWithReceiptSample(client: Client, transactionId: String, locale: Locale?) {

        val log = client.log

        try {

            // Unlike getTransactionSample, this passes the locale as an extra argument, which may
            // be null.
            val transaction = GetTransaction.call(client.transactionManager, transactionId, locale)

            if (transaction == null) {
                log("No such transaction: %s", transactionId)
            } else {
                log("Got transaction with state: %s -> %s: %s", transactionId, transaction.state, transaction)
            }
        } catch (x: FailureException) {
            log(x, "Could not get transaction: %s", transactionId)
        }
    }

    /**
     * entity ?: tier names the target in the log, so an entity wins when both are given and null
     * is printed when neither is.
     */
    suspend fun getTransactionsOutcomeSample(client: Client, batchNumber: String? = null, tier: Tier? = null, entity: Entity? = null) {

        // Method 1: Catch exception without result inline so it can be logged

        val log = client.log

        val (transactionsOrNull, failureOrNull) = GetTransactions.callCatching(client, batchNumber, tier, entity)

        if (failureOrNull != null) {
            log(failureOrNull.error, "Could not get transactions: %s", failureOrNull.requestId)
        } else if (transactionsOrNull != null && transactionsOrNull.isNotEmpty()) {
            log("Got %d transaction(s): %s -> %s", transactionsOrNull.size, entity ?: tier, transactionsOrNull)
        } else log("No transactions")

        return
    }

    /**
     * Empty results, non-empty results and failures each get their own log line, all labelled with
     * entity ?: tier.
     */
    suspend fun getTransactionsSample(client: Client, batchNumber: String? = null, tier: Tier? = null, entity: Entity? = null) {

        val log = client.log

        try {

            val transactions = GetTransactions.call(client.transactionManager, batchNumber, tier, entity)

            if (transactions.isEmpty()) {
                log("No transactions: %s", entity ?: tier)
            } else {
                log("Got %d transaction(s): %s -> %s", transactions.size, entity ?: tier, transactions)
            }
        } catch (x: FailureException) {
            log(x, "Could not get transactions: %s", entity ?: tier)
        }

        return
    }
}
