package io.renbeza.client.samples

import android.os.Handler
import android.os.Looper
import io.renbeza.client.Action
import io.renbeza.client.Client
import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Output
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.domain.Receipt
import io.renbeza.client.domain.Store
import io.renbeza.client.domain.Transaction
import io.renbeza.client.localised
import io.renbeza.client.toCsv
import io.renbeza.client.toJson
import io.renbeza.client.toShortString
import io.renbeza.client.transaction.GetTransactions
import io.renbeza.client.transaction.LoyaltyTransaction
import java.security.SecureRandom
import java.util.Locale

/**
 * Samples that show the SDK's data as outputs: JSON, CSV, the client's log output type, or any
 * given output type, localised where asked.
 */
object DataSamples {

    /** A transaction as JSON. */
    @JvmStatic
    fun a(log: Logger, transaction: Transaction?, failure: Failure?) {
        if (failure != null) log(failure.asFailureException(), "Could not get transaction: %s", transaction ?: "no transaction")
        else log("Transaction as JSON: %s", transaction.toJson())
    }

    /** A receipt as JSON. */
    @JvmStatic
    fun a(log: Logger, receipt: Receipt?, failure: Failure?) {
        if (failure != null) log(failure.asFailureException(), "Could not get receipt")
        else log("Receipt as JSON: %s", receipt.toJson())
    }

    /** A store as JSON. */
    @JvmStatic
    fun a(log: Logger, store: Store?, failure: Failure?) {
        if (failure != null) log(failure.asFailureException(), "Could not get store")
        else log("Store as JSON: %s", store.toJson())
    }

    /** A list as JSON. */
    @JvmStatic
    fun a(log: Logger, items: List<Output>?, failure: Failure?) {
        if (failure != null) log(failure.asFailureException(), "Could not get list")
        else log("%d item(s) as JSON: %s", items?.size ?: 0, items?.toJson())
    }

    /** A list as CSV. */
    @JvmStatic
    fun b(log: Logger, items: List<Output>?, failure: Failure?) {
        if (failure != null) log(failure.asFailureException(), "Could not get list")
        else log("%d item(s) as CSV: %s", items?.size ?: 0, items?.toCsv())
    }

    /** A list in the output type of the client's log options, JSON when they name none. */
    @JvmStatic
    fun a(log: Logger, client: Client, items: List<Output>?, failure: Failure?) = a(log, outputTypeOf(client), items, failure)

    /** A transaction in the output type of the client's log options, JSON when they name none. */
    @JvmStatic
    fun a(log: Logger, client: Client, transaction: Transaction?, failure: Failure?) {
        val type = outputTypeOf(client)
        if (failure != null) log(failure.asFailureException(), "Could not get transaction: %s", transaction ?: "no transaction")
        else log("Transaction as %s: %s", type, transaction?.toOutput(type))
    }

    /** A store in the given output type. */
    @JvmStatic
    fun a(log: Logger, type: OutputType<*>, store: Store?, failure: Failure?) {
        if (failure != null) log(failure.asFailureException(), "Could not get store")
        else log("Store as %s: %s", type, store?.toOutput(type))
    }

    /** A receipt in the given output type. */
    @JvmStatic
    fun a(log: Logger, type: OutputType<*>, receipt: Receipt?, failure: Failure?) {
        if (failure != null) log(failure.asFailureException(), "Could not get receipt")
        else log("Receipt as %s: %s", type, receipt?.toOutput(type))
    }

    /** A list in the given output type, item by item. */
    @JvmStatic
    fun a(log: Logger, type: OutputType<*>, items: List<Output>?, failure: Failure?) {
        if (failure != null) {
            log(failure.asFailureException(), "Could not get list")
            return
        }
        items?.forEachIndexed { index, item -> log("Item %d as %s: %s", index, type, item.toOutput(type)) }
    }

    /** A list in the given output type, as one output when the list is one. */
    @JvmStatic
    fun b(log: Logger, type: OutputType<*>, items: List<Output>?, failure: Failure?) {
        if (failure != null) log(failure.asFailureException(), "Could not get list")
        else log("%d item(s) as %s: %s", items?.size ?: 0, type, (items as? Output)?.toOutput(type) ?: items?.map { it.toOutput(type) })
    }

    /** A list in the given output type localised to [locale], amounts shown in [displayCurrency]. */
    @JvmStatic
    fun a(log: Logger, type: OutputType<*>, locale: Locale?, displayCurrency: Int?, items: List<Output>?, failure: Failure?) =
        a(log, localised(type, locale, displayCurrency), items, failure)

    /**
     * Transactions in an output type of the sample's own, item by item: the SDK's short string of
     * each transaction.
     */
    @JvmStatic
    fun outputTypeTransactionSample(client: Client): Boolean {
        val log = client.log
        val outputType = object : OutputType<String> {
            override fun outputFrom(output: Output, limit: Int?, indent: Int?, indentFirstLine: String?): String = output.toShortString() ?: ""
            override fun toString() = "short string"
        }
        return GetTransactions.call(client.transactionManager) { transactions, failure -> a(log, outputType, transactions, failure) }
    }

    /**
     * A loyalty payment whose processing and amount both come after random delays, so that the
     * request's wait, exec and response stats have something to show; they are logged at the end.
     */
    @JvmStatic
    @JvmOverloads
    fun loyaltyTransactionStatsSample(client: Client, amount: Amount, requestCode: Long? = null): Boolean {
        val log = client.log
        val random = SecureRandom()
        val handler = Handler(Looper.getMainLooper())
        val loyaltyPayment = object : LoyaltyTransaction {

            override val amount: Amount = amount

            override fun onAmount(request: Request, token: LoyaltyToken, callback: Action.Callback<Amount>) {
                log("Incoming loyalty token: %s -> %s", request, token)
                handler.postDelayed(SampleRunnable3(callback, request, this, 0), random.nextInt(1000).toLong())
            }

            override fun onSuccess(request: Request, transaction: Transaction) {
                log("Processed loyalty payment: %s -> %s: %s", transaction.state, transaction, request.manager.processed(request.id))
            }

            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                log(failure.asFailureException(request), "Could not process loyalty payment: %s -> %s: %s", request ?: "no request", failure, manager.processed(request?.id) ?: "no stats")
            }

        }
        return client.transactionManager.requestFor(loyaltyPayment, requestCode) { request -> a(log, loyaltyPayment, requestCode, random, request) }
    }

    /** The request handler of a loyalty payment whose processing starts after a random delay of up to a second. */
    @JvmStatic
    fun a(log: Logger, loyaltyPayment: LoyaltyTransaction, requestCode: Long?, random: SecureRandom, request: Request) {
        val delay = random.nextInt(1000).toLong()
        log("Got request id for loyalty payment: (%s, %s) -> %s, processing in %d ms", request.id, requestCode ?: "no code", loyaltyPayment, delay)
        Handler(Looper.getMainLooper()).postDelayed(SampleRunnable(1, request), delay)
    }

    private fun outputTypeOf(client: Client): OutputType<*> = client.clientOptions.logOptions?.outputType ?: OutputTypes.JSON

}
