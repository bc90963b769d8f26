/*
 * Sample routines that look up batches, transactions and receipts through
 * client.transactionManager and report every outcome through client.log. Most samples build an
 * anonymous handler for one request interface and pass it to requestFor, optionally with a request
 * code. The callback lambda adjusts the request's TransactionRequestOptions and then starts the
 * request with process(), and results come back through onSuccess or onFailure. The end-of-day
 * report chains requests: one handler fetches and filters batches into a LinkedList queue, and
 * per-batch handlers each consume the head of that shared queue and start the request for the next
 * batch. The repeated sample runs a fixed list of steps through SampleRunner.add and carries a
 * captured request id from one step to the next.
 */
package io.renbeza.client.samples

import android.content.Context
import io.renbeza.client.defaultCurrency
import io.renbeza.client.Chunkable
import io.renbeza.client.ChunkedList
import io.renbeza.client.ChunkedListAction
import io.renbeza.client.processChunks
import io.renbeza.client.chunk
import io.renbeza.client.Client
import io.renbeza.client.Entity
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RequestHandler
import io.renbeza.client.Tier
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Batch
import io.renbeza.client.domain.DomainUtil
import io.renbeza.client.domain.Integrator
import io.renbeza.client.domain.Receipt
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionStates
import io.renbeza.client.domain.TransactionTypes
import io.renbeza.client.transaction.GetBatches
import io.renbeza.client.transaction.GetReceipt
import io.renbeza.client.transaction.GetTransaction
import io.renbeza.client.transaction.GetTransactions
import io.renbeza.client.transaction.TransactionManager
import io.renbeza.client.transaction.TransactionRequestOptions
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedList
import java.util.Locale
import kotlin.math.absoluteValue
import io.renbeza.client.samples.SampleRunner.add

@Suppress("MemberVisibilityCanBePrivate")
object GetTransactionSamples {

    /*
     * Batches
     */

    @JvmStatic
    fun getBatchesSample(client: Client, requestCode: Long? = null): Boolean {

        // The logger is read once so that the handler's callbacks and the requestFor lambda all
        // write to the same client log.
        val log = client.log
        val handler: GetBatches = object : GetBatches {

            // A null request means the failure happened before a request id could be obtained, so
            // a different message is used that does not embed the request.
            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                // The request's toString is spliced into the format text itself, and only the
                // trailing %s is filled with the failure.
                val format =
                    if (request == null) "Could not get request id for get batches: %s"
                    else "Could not get batches: $request" + " -> %s"
                log(failure.asFailureException(request), format, failure)
            }

            // An empty list is logged as a result, not a failure. Otherwise the first batch in the
            // delivered order seeds a follow-up getTransactionsSample call filtered by its batch
            // number.
            override fun onSuccess(request: Request, batches: List<Batch>) {
                val size = batches.size
                if (size == 0) log("No batches: %s", request)
                else {
                    log("Got %d batch(es): %s -> %s", size, batches, request)
                    getTransactionsSample(client, batches[0].batchNumber)
                }
            }

        }

        // The Boolean from requestFor is returned to the caller unchanged. A null requestCode is
        // logged as "no code", and the lambda receives the created request and starts it.
        return client.transactionManager.requestFor(handler, requestCode) { request ->
            log("Got request id for get batches: (%s, %s) -> %s", request.id, requestCode ?: "no code", handler)
            request.process()
        }

    }

    /*
     * Reports
     */

    @JvmStatic
    fun getEndOfDaySample(
        client: Client, requestCode: Long? = 42, dateText: String? = null,
        originFilter: Tier? = null, entityFilter: Entity? = null, locale: Locale = Locale.getDefault(),
    ) {

        val log = client.log
        // This one formatter is shared by both local handler classes. It matches batch dates
        // against dateText and builds the day headings, so dateText has to use the same two-digit
        // day, two-digit month and four-digit year layout.
        val dateFormat = SimpleDateFormat("dd-MM-yyyy", locale)

        // Reports one batch. dateTextNext is the heading to print, or null to print none. filtered
        // is the single queue of remaining batches, which every handler in the chain mutates.
        class TransactionBatch(
                private val dateTextNext: String?,
                private val batch: Batch,
                private val filtered: LinkedList<Batch>
        ) : GetTransactions, RequestHandler {

            override val batchNumber = batch.batchNumber

            // The origin and entity filters from the outer call apply to every batch request in
            // the chain.
            override val origin = originFilter

            override val entity = entityFilter

            // This holds the completed transactions gathered across all chunks. The onSuccess
            // parameter shadows the name, so this list is reached through this.transactions.
            private val transactions = arrayListOf<Transaction>()

            // The lambda returns true for every transaction, so chunk processing is never cut
            // short here. The report is built only when processChunks returns true, and
            // non-completed transactions are silently dropped.
            override fun onSuccess(request: Request, transactions: List<Transaction>) {
                // Only completed transactions are collected.
                if ((request as Chunkable).processChunks(transactions) { transaction, _, _ ->
                        if (transaction.state == TransactionStates.COMPLETED) {
                            this.transactions.add(transaction)
                        }
                        true
                    }) {
                    // When chunk information is present, its end is reported as the available
                    // count. Without it, the number of completed transactions is used instead.
                    val chunked = transactions.chunk()
                    val count = this.transactions.size
                    val currency = batch.currency
                    // The zero amount in the batch currency seeds every running total. It also
                    // stands in for schemes that have no entry in one of the maps.
                    val zero = DomainUtil.amountOf(0L, currency)
                    var purchaseSum = zero
                    var purchaseCount = 0
                    var refundSum = zero
                    var refundCount = 0
                    var unknownSum = zero
                    var unknownCount = 0
                    dateTextNext?.let {
                        log("End-of-day report date: %s", it)
                        log("----------------------------------")
                    }
                    log("* Currency:               %s", currency)
                    log("- Batch number:           %s", batch.batchNumber)
                    log("- Batch type:             %s", batch.batchType)
                    log("- Available transactions: %d", chunked?.end ?: count)
                    log("- Completed transactions: %d", count)
                    if (count > 0) {
                        // The labels assume transactions arrive with the highest audit number
                        // first; the code simply takes the last entry as the minimum and the first
                        // as the maximum.
                        log("- Min STAN:               %s", this.transactions.last().auditNumber)
                        log("- Max STAN:               %s", this.transactions.first().auditNumber)
                        // Each map holds a running amount and a count per card scheme, taken from
                        // the transaction's aid. The set records every scheme that has been seen.
                        val purchaseSums = mutableMapOf<String, Pair<Amount, Int>>()
                        val refundSums = mutableMapOf<String, Pair<Amount, Int>>()
                        val unknownSums = mutableMapOf<String, Pair<Amount, Int>>()
                        val schemes = mutableSetOf<String>()
                        for (transaction in this.transactions) {
                            val amount = transaction.amount
                            val scheme = transaction.aid.scheme
                            schemes.add(scheme)
                            when (transaction.type) {
                                // A purchase adds its amount to its scheme entry, or creates the
                                // entry at (amount, 1) for the first one.
                                TransactionTypes.PURCHASE -> purchaseSums[scheme] =
                                        purchaseSums[scheme]?.let { it.first + amount to it.second + 1 } ?: (amount to 1)
                                // Refunds are accumulated as negative amounts. For example,
                                // refunds of 300 and 200 give (-500, 2), so adding this to the
                                // purchase sum later yields a net figure.
                                TransactionTypes.REFUND -> refundSums[scheme] =
                                        refundSums[scheme]?.let { it.first - amount to it.second + 1 } ?: (amount.negated() to 1)
                                else -> unknownSums[scheme] =
                                        unknownSums[scheme]?.let { it.first + amount to it.second + 1 } ?: (amount to 1)
                            }
                        }
                        // For each scheme, amounts missing from a map count as (zero, 0). Purchase
                        // and refund figures always feed the grand totals.
                        for (scheme in schemes) {
                            log("- Scheme:                 %s", scheme)
                            val (purchaseAmount, purchaseNumber) = purchaseSums[scheme] ?: (zero to 0)
                            val (refundAmount, refundNumber) = refundSums[scheme] ?: (zero to 0)
                            val (unknownAmount, unknownNumber) = unknownSums[scheme] ?: (zero to 0)
                            purchaseSum += purchaseAmount
                            purchaseCount += purchaseNumber
                            refundSum += refundAmount
                            refundCount += refundNumber
                            log("  Purchases:              %d = %s",
                                    purchaseNumber, purchaseAmount.forDisplay(locale))

                            log("  Refunds:                %d = %s",
                                    refundNumber, refundAmount.forDisplay(locale))
                            // Unknown types are shown and added to the totals only when their
                            // scheme sum is positive, so a zero or negative unknown sum is left
                            // out entirely.
                            if (unknownAmount.minor > 0L) {
                                log("  Unknowns:               %d = %s",
                                        unknownNumber, unknownAmount.forDisplay(locale))
                                unknownSum += unknownAmount
                                unknownCount += unknownNumber
                            }
                        }
                    }
                    log("= Total purchase:         %d = %s",
                            purchaseCount, purchaseSum.forDisplay(locale))
                    log("= Total refund:           %d = %s",
                            refundCount, refundSum.forDisplay(locale))
                    // The refund sum is already negative, so this is the net total. For example,
                    // purchases of 1500 and refunds of -500 give 1000.
                    log("= Total:                  %s",
                            (purchaseSum + refundSum).forDisplay(locale))
                    // The batch's own amount, when present, is logged as given so it can be
                    // compared with the computed totals.
                    batch.amount?.let {
                        log("= Batch total:            %s", it)
                    }
                    // The unknown line only appears when some scheme contributed a positive
                    // unknown sum.
                    if (unknownSum.minor > 0L) {
                        log("= Total unknown:          %d = %s",
                                unknownCount, unknownSum.forDisplay(locale))
                    }
                    // The next batch is popped from the shared queue, and a new handler is started
                    // with the same request code. Its heading is suppressed by takeUnless when its
                    // date text equals this batch's date text, so several batches from one day
                    // share a single heading.
                    if (filtered.isNotEmpty()) {
                        val nextBatch = filtered.removeFirst()
                        val date = nextBatch.date
                        val dateTextNextNext = dateFormat.format(Date(date))
                        TransactionManager.Caller.call(
                            client.transactionManager,
                            TransactionBatch(dateTextNextNext.takeUnless { dateFormat.format(Date(batch.date)) == it }, nextBatch, filtered),
                            request.requestCode
                        )
                    }
                }
            }

        }

        // The entry handler. It filters all delivered batches by dateText, where null keeps every
        // batch, sorts them newest first into a LinkedList queue, and starts the chain with the
        // head of that queue.
        class EndOfDay : GetBatches, RequestHandler {

            override fun onSuccess(request: Request, batches: List<Batch>) {
                // Chunk information is read only to tell whether the batch list was capped; the
                // count logged is always the size of the delivered list.
                val chunked = batches.chunk()
                val filtered = batches
                        .filter { dateText == null || dateFormat.format(Date(it.date)) == dateText }
                        .sortedByDescending { it.date }
                        .toCollection(LinkedList())
                log("Date:              %s", dateText ?: "any")
                // When both filters are set, only the entity filter is logged, even though both
                // are passed on the requests.
                when {
                    entityFilter != null -> log("Entity:            %s", entityFilter)
                    else -> log("Origin:            %s", originFilter ?: "any")
                }
                log("Locale:            %s", locale)
                when {
                    chunked != null && chunked.capped -> log("Capped batches:    %d", batches.size)
                    else -> log("Available batches: %d", batches.size)
                }
                log("Filtered batches:  %d", filtered.size)
                // The first batch always gets a heading. Later batches get one only when their day
                // changes. If no batch passes the filter, nothing more is requested.
                if (filtered.isNotEmpty()) {
                    val batch = filtered.removeFirst()
                    val dateTextNext = dateFormat.format(Date(batch.date))
                    TransactionManager.Caller.call(
                        client.transactionManager,
                        TransactionBatch(dateTextNext, batch, filtered),
                        request.requestCode
                    )
                }
            }

        }

        // This starts the chain. The request code, which defaults to 42, is reused by every batch
        // request that follows.
        TransactionManager.Caller.call(client.transactionManager, EndOfDay(), requestCode)

    }

    /*
     * Get new transactions
     */

    @JvmStatic
    fun getNewTransactionsRepeatedlySample(context: Context, integrator: Integrator, previousRequestId: String? = null): Client? {
        // This variable is captured by the step lambdas. Steps that follow a payment overwrite it,
        // so later lookups stop at that transaction.
        var requestId = previousRequestId
        // The steps run in order: look up new transactions, then pay 500, look up again, then pay
        // 1000, then pay 1500 with no lookup in between, and finally look up once more. Each step
        // receives the client, a request code and the previous step's result. The pipeline is
        // named "getNewTransactions" and run with the given context and integrator.
        return add(
            listOf<(Client, Long, Any?) -> Boolean?>(
                { client, requestCode, _ ->
                    getNewTransactionsSample(client, requestId, requestCode = requestCode)
                },
                { client, requestCode, result ->
                    requestId = ((result as? List<*>)?.firstOrNull() as Transaction?)?.requestId
                    // If the previous result is a non-empty list, its first element's requestId
                    // becomes the new stop marker. If it is not a list, or the list is empty, the
                    // marker is reset to null and the next lookup is unbounded by id. The payment
                    // is skipped when no default currency is available.
                    client.clientManager.capabilities.defaultCurrency()?.let { currency ->
                        ProcessTransactionSamples.paymentTransactionSample(
                            client, DomainUtil.amountOf(500L, currency), requestCode = requestCode
                        )
                    }
                },
                { client, requestCode, _ ->
                    getNewTransactionsSample(client, requestId, requestCode = requestCode)
                },
                { client, requestCode, result ->
                    requestId = ((result as? List<*>)?.firstOrNull() as Transaction?)?.requestId
                    // This step works the same way as the first payment step, with an amount of
                    // 1000.
                    client.clientManager.capabilities.defaultCurrency()?.let { currency ->
                        ProcessTransactionSamples.paymentTransactionSample(
                            client, DomainUtil.amountOf(1000L, currency), requestCode = requestCode
                        )
                    }
                },
                { client, requestCode, _ ->
                    client.clientManager.capabilities.defaultCurrency()?.let { currency ->
                        ProcessTransactionSamples.paymentTransactionSample(
                            client, DomainUtil.amountOf(1500L, currency), requestCode = requestCode
                        )
                    }
                },
                { client, requestCode, _ ->
                    getNewTransactionsSample(client, requestId, requestCode = requestCode)
                },
            ), "getNewTransactions"
        ).run(context, integrator)
    }

    /**
     * Collects transactions of local origin until the one whose requestId equals
     * previousTransactionRequestId is reached, or until |limit| transactions have been collected.
     * For example, a limit of -3 also stops after three transactions.
     */
    @JvmStatic
    fun getNewTransactionsSample(
        client: Client,
        previousTransactionRequestId: String? = null,
        limit: Int = 100,
        batchNumberFilter: String? = null,
        requestCode: Long = 123L,
    ): Boolean {

        val log = client.log
        // These placeholder texts are only used in log messages. The filters themselves use the
        // nullable parameters.
        val previousRequestId = previousTransactionRequestId ?: "no transaction request id"
        val batchNumberText = batchNumberFilter ?: "no batch number"
        val handler = object : GetTransactions {

            override val batchNumber = batchNumberFilter

            // The origin is fixed to Tier.LOCAL here, unlike the other transaction samples, which
            // take an origin filter.
            override val origin = Tier.LOCAL

            // Matches are accumulated across every chunk of one request. The list is never
            // cleared, so it belongs to this single handler instance.
            val collected = arrayListOf<Transaction>()

            override fun onSuccess(request: Request, transactions: List<Transaction>) {
                // Collects new transactions until the previous transaction request id is met, or the limit is reached.
                (request as Chunkable).processChunks(transactions) { transaction, last, _ ->
                    if (last) {
                        log(
                            "Done processing chunk: (%s, %d) -> %s",
                            request.id, request.requestCode, request
                        )
                    }
                    // The matching transaction is not collected, and returning false stops further
                    // processing. Otherwise, processing continues while fewer than |limit|
                    // transactions are held. With a limit of 100, the hundredth addition returns
                    // false.
                    if (previousTransactionRequestId == null || transaction.requestId != previousTransactionRequestId) {
                        collected.add(transaction)
                        collected.size < limit.absoluteValue
                    } else false
                }.also { done ->
                    if (done) {
                        // The summary is logged only when processChunks reports that it is done.
                        // If it returns false, nothing beyond the per-chunk log is written.
                        log(
                            "Done processing final chunk: (%s, %d) -> %s",
                            request.id, request.requestCode, request
                        )
                        val size = collected.size
                        if (size == 0) log(
                            "No new transactions: (%s, %s) -> %s",
                            previousRequestId, batchNumberText, request
                        )
                        else log(
                            "Got %d new transaction(s): (%s, %s) -> %s -> %s",
                            size, previousRequestId, batchNumberText, collected, request
                        )
                    }
                }
            }

            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                val message = if (request == null) "Could not get request id for get new transactions: (%s, %s) -> %s"
                else "Could not get new transactions: (%s, %s) -> $request -> %s"
                log(failure.asFailureException(request), message, previousRequestId, batchNumberText, failure)
            }

        }

        // The request code defaults to 123. The lambda logs the id, then starts the request.
        return client.transactionManager.requestFor(handler, requestCode) { request ->
            log(
                "Got request id to get max %d new transactions: (%s, %s) -> (%s, %d): %s",
                limit, previousRequestId, batchNumberText, request.id, request.requestCode, handler
            )
            request.process()
        }

    }

    /*
     * Get a receipt
     */

    @JvmStatic
    fun getReceiptSample(client: Client, transactionRequestId: String, cardHolderLocale: Locale? = null): Boolean {

        // Fetches the receipt of one transaction by its request id, optionally asking for a card
        // holder locale. The result is logged, including whether the returned locale matches the
        // one requested.
        val log = client.log
        val handler: GetReceipt = object : GetReceipt {

            override val requestId = transactionRequestId

            override fun onSuccess(request: Request, receipt: Receipt?) {
                // A null receipt means no such receipt exists. When a locale was requested but the
                // receipt carries a different one, a separate message records both locales.
                if (receipt != null) if (cardHolderLocale != null && cardHolderLocale != receipt.locale) log(
                    "Got localised receipt in different locale: %s -> %s (%s): %s",
                    request, receipt.locale, cardHolderLocale, receipt
                ) else log(
                    "Got localised receipt: %s -> %s: %s",
                    request, receipt.locale, receipt
                ) else log("No such receipt: %s", request)
            }

            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                val message = if (request == null) "Could not get request id for get receipt: %s"
                else "Could not get receipt: $request -> %s"
                log(failure.asFailureException(request), message, failure)
            }

        }

        return client.transactionManager.requestFor(handler) { request ->
            log("Got request id for get receipt: %s -> %s", request.id, handler)
            // The options are cast to TransactionRequestOptions before processing. The locale is
            // overwritten even with null, and the earlier value is kept only so the log can show
            // which locale is in effect.
            val options = request.options() as TransactionRequestOptions
            val previousLocale = options.cardHolderLocale
            options.cardHolderLocale = cardHolderLocale
            log("Requesting receipt locale: %s", cardHolderLocale ?: previousLocale)
            request.process()
        }

    }

    /* 
     * Lookup
     */

    @JvmStatic
    fun getTransactionSample(client: Client, transactionRequestId: String): Boolean {

        // Looks up one transaction by its request id and logs it. A null result is reported as an
        // unknown transaction.
        val log = client.log
        val handler: GetTransaction = object : GetTransaction {

            override val requestId = transactionRequestId

            override fun onSuccess(request: Request, transaction: Transaction?) {
                if (transaction != null) log("Got transaction: %s -> %s", request, transaction)
                else log("No such transaction: %s", request)
            }

            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                val message = if (request == null) "Could not get request id for get transaction: %s"
                else "Could not get transaction: $request -> %s"
                log(failure.asFailureException(request), message, failure)
            }

        }

        return client.transactionManager.requestFor(handler) { request ->
            log("Got request id for get transaction: %s -> %s", request.id, handler)
            (request.options() as TransactionRequestOptions).receipt = Tier.REMOTE
            // The receipt option is set to Tier.REMOTE before process() starts the request.
            request.process()
        }

    }

    /**
     * Looks up one transaction with its receipt, optionally in a card holder locale. It then logs
     * the receipt once in its standard format and once in the format produced by format(32, false,
     * '*').
     */
    @JvmStatic
    fun getTransactionWithReceiptSample(client: Client, transactionRequestId: String, cardHolderLocale: Locale? = null): Boolean {

        val log = client.log
        val handler: GetTransaction = object : GetTransaction {

            override val requestId = transactionRequestId

            override fun onSuccess(request: Request, transaction: Transaction?) {
                if (transaction != null) {
                    // The transaction's receipt is read without a null check, and its locale is
                    // compared with the requested one to choose the log message.
                    val combined = transaction.receipt
                    if (cardHolderLocale != null && cardHolderLocale != combined.locale) log(
                        "Got transaction with localised receipt in different locale: %s -> %s -> %s " +
                                "(%s): %s", request, transaction, combined.locale,
                        cardHolderLocale, combined
                    ) else log("Got transaction with localised receipt: %s -> %s -> %s: %s", request, transaction, combined.locale, combined)
                    log("Standard receipt format: %s", combined.format())
                    log("Other receipt format: %s", combined.format(32, false, '*'))
                }
                else log("No such transaction: %s", request)
            }

            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                val message = if (request == null) "Could not get request id for get transaction: %s"
                else "Could not get transaction: $request -> %s"
                log(failure.asFailureException(request), message, failure)
            }

        }

        return client.transactionManager.requestFor(handler) { request ->
            log("Got request id for get transaction with receipt: %s -> %s", request.id, handler)
            val options = request.options() as TransactionRequestOptions
            // The receipt option is set to Tier.LOCAL, and the locale is assigned even when it is
            // null.
            options.receipt = Tier.LOCAL
            options.cardHolderLocale = cardHolderLocale
            request.process()
        }

    }

    /*
     * Get a series of transactions
     */

    @JvmStatic
    fun getTransactionsChunkedListActionSample(
        client: Client,
        limit: Int = 100,
        batchNumberFilter: String? = null,
        originFilter: Tier? = null,
        entityFilter: Entity? = null

    ): Boolean {

        val log = client.log
        // Unlike the other samples, this handler extends ChunkedListAction. Chunk accumulation is
        // handled by that base class: acceptChunk decides whether to go on, and deliverResult
        // receives the gathered list.
        val handler = object : ChunkedListAction<Transaction>(), GetTransactions {

            override val batchNumber = batchNumberFilter

            override val origin = originFilter

            override val entity = entityFilter

            override fun deliverResult(request: Request, transactions: ChunkedList<Transaction>) {
                val size = transactions.size
                if (size == 0) log("No transactions: (%s, %s) -> %s", batchNumberFilter, entityFilter ?: originFilter, request)
                else log("Got %d transaction(s): (%s, %s) -> %s -> %s",
                        size, batchNumberFilter, entityFilter ?: originFilter, transactions, request)
            }

            // This is checked once per chunk, so the final size can exceed |limit| by up to one
            // chunk. That is why the start log says "~" before the limit.
            override fun acceptChunk(size: Int, chunk: ChunkedList.Chunk?): Boolean {
                log("Processed %s, intermediate size is %d", chunk, size)
                return size < limit.absoluteValue
            }

            // Here request is declared non-null, unlike the nullable request in the other
            // handlers' onFailure.
            override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                val message = if (request == null) "Could not get request id for get transactions: (%s, %s) -> %s" else "Could not get transactions: (%s, %s) -> $request -> %s"
                log(failure.asFailureException(request), message, batchNumberFilter, entityFilter ?: originFilter, failure)
            }

        }

        // No request code is passed, so requestFor is called with its own default.
        return client.transactionManager.requestFor(handler) { request ->
            log("Got request id to get ~%d transactions: %s -> %s", limit, request.id, handler)
            request.process()
        }

    }

    /**
     * Like the new-transactions sample, this collects transactions chunk by chunk up to |limit|,
     * but it has no stop marker and accepts any origin or entity filter. It always uses request
     * code 42.
     */
    @JvmStatic
    fun getTransactionsChunkedSample(
        client: Client,
        limit: Int = 100,
        batchNumberFilter: String? = null,
        originFilter: Tier? = null,
        entityFilter: Entity? = null
    ): Boolean {

        val log = client.log

        val handler = object : GetTransactions {

            override val batchNumber = batchNumberFilter

            override val origin = originFilter

            override val entity = entityFilter

            val collected = arrayListOf<Transaction>()

            // Every transaction is collected before the limit check. With a limit of 100,
            // processing stops right after the hundredth transaction is added.
            override fun onSuccess(request: Request, transactions: List<Transaction>) {
                (request as Chunkable).processChunks(transactions) { transaction, last, _ ->
                    collected.add(transaction)
                    if (last) {
                        log(
                            "Done processing chunk: (%s, %d) -> %s",
                            request.id, request.requestCode, request
                        )
                    }
                    collected.size < limit.absoluteValue
                }.also {
                    // The summary is logged only when processChunks returns true.
                    if (it) {
                        log(
                            "Done processing final chunk: (%s, %d) -> %s",
                            request.id, request.requestCode, request
                        )
                        val size = collected.size
                        if (size == 0) log(
                            "No transactions: (%s, %s) -> %s",
                            batchNumberFilter, entityFilter ?: originFilter, request
                        )
                        else log(
                            "Got %d transaction(s): (%s, %s) -> %s -> %s", size, batchNumberFilter,
                            entityFilter ?: originFilter, collected, request
                        )
                    }
                }
            }

            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                val message = if (request == null) "Could not get request id for get transactions: (%s, %s) -> %s"
                else "Could not get transactions: (%s, %s) -> $request -> %s"
                log(failure.asFailureException(request), message, batchNumberFilter, entityFilter ?: originFilter, failure)
            }

        }

        return client.transactionManager.requestFor(handler, 42L) { request ->
            log("Got request id to get max %d transactions: (%s, %d) -> %s", limit, request.id, request.requestCode, handler)
            request.process()
        }

    }

    /**
     * Fetches transactions with optional batch, origin and entity filters. It reports only what
     * the first delivery contains and does not pull further chunks.
     */
    @JvmStatic
    fun getTransactionsSample(
            client: Client,
            batchNumberFilter: String? = null,
            originFilter: Tier? = null,
            entityFilter: Entity? = null,
            requestCode: Long? = null
    ): Boolean {

        val log = client.log
        val handler: GetTransactions = object : GetTransactions {

            override val batchNumber = batchNumberFilter

            override val origin = originFilter

            override val entity = entityFilter

            override fun onSuccess(request: Request, transactions: List<Transaction>) {
                val chunked = transactions.chunk()
                // The label describes the delivered list. It is "all" when there is no chunk
                // information or this is the last chunk, "all but capped" when the list was
                // capped, and "first chunk of" when more chunks follow. The capped check comes
                // first.
                val thing = when {
                    chunked == null -> "all"
                    chunked.capped -> "all but capped"
                    !chunked.last -> "first chunk of"
                    else -> "all"
                }
                val size = transactions.size
                // When both filters are set, only the entity filter is logged, even though both
                // are sent with the request.
                if (size == 0) log("No transactions: (%s, %s) -> %s", batchNumberFilter, entityFilter ?: originFilter, request)
                else log("Got %s transaction(s): %d = (%s, %s) -> %s -> %s",
                        thing, size, batchNumberFilter, entityFilter ?: originFilter, transactions, request)
            }

            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                val message = if (request == null) "Could not get request id for get transactions: (%s, %s) -> %s"
                else "Could not get transactions: (%s, %s) -> $request -> %s"
                log(failure.asFailureException(request), message, batchNumberFilter, entityFilter ?: originFilter, failure)
            }

        }

        // A null requestCode is passed straight to requestFor and logged as null.
        return client.transactionManager.requestFor(handler, requestCode) { request ->
            log("Got request id for get transactions: (%s, %s) -> %s", request.id, requestCode, handler)
            request.process()
        }
    }

}
