/*
 * Runs transaction queries against the client's transaction manager and logs each result through a
 * matching report function. The queries cover batches, transactions filtered by batch, tier and
 * entity, one transaction with or without a localised receipt, and a receipt on its own. Every
 * report checks the failure first, then a missing or empty result, and returns early at each step.
 * reportBatches chains into getTransactionsSample for the first batch, so one getBatchesSample
 * call can produce two reports. The receipt reports compare the requested locale with the
 * receipt's locale.
 */
package io.renbeza.client.samples

import io.renbeza.client.Client
import io.renbeza.client.Entity
import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Tier
import io.renbeza.client.domain.Batch
import io.renbeza.client.domain.Receipt
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.GetBatches
import io.renbeza.client.transaction.GetReceipt
import io.renbeza.client.transaction.GetTransaction
import io.renbeza.client.transaction.GetTransactions
import java.util.Locale

object GetTransactionCallSamples {

    @JvmStatic
    fun getBatchesSample(client: Client, protocolVersion: Long? = null): Boolean {
        val log = client.log
        return GetBatches.call(client.transactionManager, protocolVersion) { batches, failure ->
            reportBatches(log, client, batches, failure)
        }
    }

    /**
     * All filters are nullable and default to null; they are passed on in order and repeated in
     * each report line.
     */
    @JvmStatic
    fun getTransactionsSample(client: Client, batchNumber: String? = null, tier: Tier? = null, entity: Entity? = null, protocolVersion: Long? = null): Boolean {
        val log = client.log
        return GetTransactions.call(client.transactionManager, batchNumber, tier, entity, protocolVersion) { items, failure ->
            reportTransactions(log, batchNumber, entity, tier, items, failure)
        }
    }

    @JvmStatic
    fun getTransactionSample(client: Client, transactionId: String, protocolVersion: Long? = null): Boolean {
        val log = client.log
        return GetTransaction.call(client.transactionManager, transactionId, timeout = protocolVersion) { transaction, failure ->
            reportTransaction(log, transactionId, transaction, failure)
        }
    }

    @JvmStatic
    fun getTransactionWithReceiptSample(client: Client, transactionId: String, locale: Locale?, protocolVersion: Long? = null): Boolean {
        val log = client.log
        // Passing the locale asks for the transaction together with its receipt, which
        // reportTransactionWithReceipt checks.
        return GetTransaction.call(client.transactionManager, transactionId, locale, protocolVersion) { transaction, failure ->
            reportTransactionWithReceipt(log, transactionId, locale, transaction, failure)
        }
    }

    @JvmStatic
    fun getReceiptSample(client: Client, receiptId: String, locale: Locale? = null, protocolVersion: Long? = null): Boolean {
        val log = client.log
        return GetReceipt.call(client.transactionManager, receiptId, locale, protocolVersion) { receipt, failure ->
            reportReceipt(log, receiptId, locale, receipt, failure)
        }
    }

    /**
     * After a non-empty batch list, this starts a transactions query for the first batch's number
     * using the same client.
     */
    @JvmStatic fun reportBatches(log: Logger, client: Client, batches: List<Batch>?, failure: Failure?) {
        if (failure != null) {
            log(failure.asFailureException(), "Could not get batches"); return
        }

        if (batches != null && batches.isNotEmpty()) {
            log("Got %d batch(es): %s", batches.size, batches)
        } else {
            log("No batches")
            // This return keeps batches[0] from being read on a null or empty list.
            return
        }

        // Continue with the transactions of the first batch
        getTransactionsSample(client, batches[0].batchNumber)
    }

    /**
     * entity ?: tier prints the entity when set, else the tier, else null: entity = null and tier
     * = T gives "(batch, T)".
     */
    @JvmStatic fun reportTransactions(log: Logger, batchNumber: String?, entity: Entity?, tier: Tier?, items: List<Transaction>?, failure: Failure?) {
        if (failure != null) {
            log(failure.asFailureException(), "Could not get transactions: (%s, %s)", batchNumber, entity ?: tier); return
        }

        if (items != null && items.isNotEmpty()) {
            log("Got %d transaction(s): (%s, %s) -> %s", items.size, batchNumber, entity ?: tier, items)
        } else {
            log("No transactions: (%s, %s)", batchNumber, entity ?: tier)
        }
    }

    @JvmStatic fun reportTransaction(log: Logger, transactionId: String, transaction: Transaction?, failure: Failure?) {
        if (failure != null) {
            log(failure.asFailureException(), "Could not get transaction: %s", transactionId); return
        }

        if (transaction == null) {
            log("No such transaction: %s", transactionId); return
        }

        log("Got transaction: %s -> %s", transactionId, transaction)
    }

    @JvmStatic fun reportTransactionWithReceipt(log: Logger, transactionId: String, locale: Locale?, transaction: Transaction?, failure: Failure?) {
        // The receipt is read before the failure check; the safe call gives null when there is no
        // transaction.
        val receipt = transaction?.receipt
        if (failure != null) {
            log(failure.asFailureException(), "Could not get transaction: %s", transactionId); return
        }

        if (transaction == null) {
            log("No such transaction: %s", transactionId); return
        }

        // Any mismatch takes the different-locale branch, including a null requested locale
        // against a receipt in some locale; only two equal values, or both null, count as a match.
        if (locale != receipt?.locale) {
            log("Got transaction with localised receipt in different locale: %s -> %s -> %s: (%s): %s", transactionId, transaction, receipt?.locale, locale, receipt); return
        }

        log("Got transaction with localised receipt: %s -> %s -> %s: %s", transactionId, transaction, receipt?.locale, receipt)
    }

    @JvmStatic fun reportReceipt(log: Logger, receiptId: String, locale: Locale?, receipt: Receipt?, failure: Failure?) {
        if (failure != null) {
            log(failure.asFailureException(), "Could not get receipt: %s", receiptId); return
        }

        if (receipt == null) {
            log("No such receipt: %s", receiptId); return
        }

        // Unlike reportTransactionWithReceipt, a null requested locale accepts whatever locale the
        // receipt came in.
        if (locale != null && locale != receipt.locale) {
            log("Got localised receipt in different locale: %s -> %s (%s): %s", receiptId, receipt.locale, locale, receipt); return
        }

        log("Got localised receipt: %s -> %s: %s", receiptId, receipt.locale, receipt)
    }

}
