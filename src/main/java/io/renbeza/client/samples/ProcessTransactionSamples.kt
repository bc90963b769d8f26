package io.renbeza.client.samples

import io.renbeza.client.Action
import io.renbeza.client.Client
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Processed
import io.renbeza.client.Request
import io.renbeza.client.Tier
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.BatchType
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.CancellationTransaction
import io.renbeza.client.transaction.LoyaltyTransaction
import io.renbeza.client.transaction.PaymentTransaction
import io.renbeza.client.transaction.ProcessPendingTransaction
import io.renbeza.client.transaction.RefundTransaction
import io.renbeza.client.transaction.TransactionAction
import io.renbeza.client.transaction.TransactionRequestOptions
import java.util.Locale

/**
 * Samples that process transactions with [io.renbeza.client.transaction.TransactionManager.requestFor]:
 * each builds the action, gets a request for it and processes the request in its request handler,
 * after setting the request options that the sample is about.
 */
object ProcessTransactionSamples {

    /** A payment of [amount]. */
    @JvmStatic
    @JvmOverloads
    fun paymentTransactionSample(client: Client, amount: Amount, requestCode: Long? = null): Boolean {
        val log = client.log
        val payment = object : PaymentTransaction {
            override val amount: Amount = amount
            override fun onSuccess(request: Request, transaction: Transaction) = logProcessed(log, "payment", transaction)
            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) = logFailure(log, "payment", request, failure)
        }
        return client.transactionManager.requestFor(payment, requestCode) { request -> processPayment(log, payment, request) }
    }

    /** A payment whose amount the Renbeza app asks for (a late amount). */
    @JvmStatic
    @JvmOverloads
    fun paymentTransactionLateAmountSample(client: Client, requestCode: Long? = null): Boolean {
        val log = client.log
        val payment = object : PaymentTransaction {
            override val amount: Amount? = null
            override fun onSuccess(request: Request, transaction: Transaction) = logProcessed(log, "payment with late amount", transaction)
            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) = logFailure(log, "payment with late amount", request, failure)
        }
        return client.transactionManager.requestFor(payment, requestCode) { request -> processPaymentLateAmount(log, payment, request) }
    }

    /** A payment whose receipt is printed by the POS app: the request options ask for a local receipt. */
    @JvmStatic
    @JvmOverloads
    fun paymentTransactionWithReceiptSample(client: Client, amount: Amount, requestCode: Long? = null): Boolean {
        val log = client.log
        val payment = object : PaymentTransaction {
            override val amount: Amount = amount
            override fun onSuccess(request: Request, transaction: Transaction) {
                logProcessed(log, "payment with receipt", transaction)
                log(transaction.receipt?.format() ?: "no receipt")
            }
            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) = logFailure(log, "payment with receipt", request, failure)
        }
        return client.transactionManager.requestFor(payment, requestCode) { request -> processPaymentWithReceipt(log, payment, request) }
    }

    /** A payment whose request options carry a switch-back timeout and a resumed deadline. */
    @JvmStatic
    @JvmOverloads
    fun paymentTransactionWithSwitchBackTimeoutSample(client: Client, amount: Amount, switchBackTimeout: Long? = 3_000, resumedDeadline: Long? = null): Boolean {
        val log = client.log
        val payment = object : PaymentTransaction {
            override val amount: Amount = amount
            override fun onSuccess(request: Request, transaction: Transaction) = logProcessed(log, "payment with switch-back timeout", transaction)
            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) = logFailure(log, "payment with switch-back timeout", request, failure)
        }
        return client.transactionManager.requestFor(payment) { request -> a(log, payment, switchBackTimeout, resumedDeadline, request) }
    }

    /** As [paymentTransactionWithSwitchBackTimeoutSample], with the result delivered as soon as the Renbeza app has it. */
    @JvmStatic
    @JvmOverloads
    fun paymentTransactionWithSwitchBackTimeoutAndEarlyResultSample(client: Client, amount: Amount, switchBackTimeout: Long? = 3_000, resumedDeadline: Long? = null): Boolean {
        val log = client.log
        val payment = object : PaymentTransaction {
            override val amount: Amount = amount
            override fun getEarlyResult() = true
            override fun onResult(request: Request, result: Transaction?, failure: Failure?) {
                log("Early result of payment: %s -> (%s, %s)", request, result ?: "no transaction", failure ?: "no failure")
            }
            override fun onSuccess(request: Request, transaction: Transaction) = logProcessed(log, "payment with early result", transaction)
            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) = logFailure(log, "payment with early result", request, failure)
        }
        return client.transactionManager.requestFor(payment) { request -> a(log, payment, switchBackTimeout, resumedDeadline, request) }
    }

    /** A payment booked into the batch of the given type. */
    @JvmStatic
    @JvmOverloads
    fun paymentTransactionWithBatchTypeSample(client: Client, amount: Amount, batchType: BatchType, compatibility: ClientCompatibility? = null): Boolean {
        val log = client.log
        val payment = object : PaymentTransaction {
            override val amount: Amount = amount
            override fun onSuccess(request: Request, transaction: Transaction) = logProcessed(log, "payment in $batchType batch", transaction)
            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) = logFailure(log, "payment in $batchType batch", request, failure)
        }
        return client.transactionManager.requestFor(payment) { request -> a(log, batchType, payment, compatibility, request) }
    }

    /** A loyalty payment; the amount asked for with the loyalty token is the one given. */
    @JvmStatic
    @JvmOverloads
    fun loyaltyTransactionSample(client: Client, amount: Amount, requestCode: Long? = null): Boolean {
        val log = client.log
        val loyaltyPayment = object : LoyaltyTransaction {
            override val amount: Amount = amount
            override fun onAmount(request: Request, token: LoyaltyToken, callback: Action.Callback<Amount>) = answerAmount(log, amount, request, token, callback)
            override fun onSuccess(request: Request, transaction: Transaction) = logProcessed(log, "loyalty payment", transaction)
            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) = logFailure(log, "loyalty payment", request, failure)
        }
        return client.transactionManager.requestFor(loyaltyPayment, requestCode) { request -> a(log, requestCode, loyaltyPayment, request) }
    }

    /** A loyalty payment that asks the Renbeza app for processing updates. */
    @JvmStatic
    @JvmOverloads
    fun loyaltyTransactionWithProcessingUpdatesSample(client: Client, amount: Amount, requestCode: Long? = null): Boolean {
        val log = client.log
        val loyaltyPayment = object : LoyaltyTransaction {
            override val amount: Amount = amount
            override fun onAmount(request: Request, token: LoyaltyToken, callback: Action.Callback<Amount>) = answerAmount(log, amount, request, token, callback)
            override fun onSuccess(request: Request, transaction: Transaction) = logProcessed(log, "loyalty payment with processing updates", transaction)
            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) = logFailure(log, "loyalty payment with processing updates", request, failure)
        }
        return client.transactionManager.requestFor(loyaltyPayment, requestCode) { request -> processLoyaltyWithProcessingUpdates(log, loyaltyPayment, request) }
    }

    /** A refund of [amount]. */
    @JvmStatic
    @JvmOverloads
    fun refundTransactionSample(client: Client, amount: Amount, requestCode: Long? = null): Boolean {
        val log = client.log
        val refund = object : RefundTransaction {
            override val amount: Amount? = amount
            override fun onSuccess(request: Request, transaction: Transaction) = logProcessed(log, "refund", transaction)
            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) = logFailure(log, "refund", request, failure)
        }
        return client.transactionManager.requestFor(refund, requestCode) { request -> a(log, requestCode, refund, request) }
    }

    /** A refund whose amount the Renbeza app asks for (a late amount). */
    @JvmStatic
    @JvmOverloads
    fun refundTransactionLateAmountSample(client: Client, requestCode: Long? = null): Boolean {
        val log = client.log
        val refund = object : RefundTransaction {
            override val amount: Amount? = null
            override fun onSuccess(request: Request, transaction: Transaction) = logProcessed(log, "refund with late amount", transaction)
            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) = logFailure(log, "refund with late amount", request, failure)
        }
        return client.transactionManager.requestFor(refund, requestCode) { request -> processRefundLateAmount(log, refund, request) }
    }

    /** A cancellation of the transaction of [requestId], or of the latest one; the receipt is in [cardHolderLocale]. */
    @JvmStatic
    @JvmOverloads
    fun cancellationTransactionSample(client: Client, requestId: String? = null, cardHolderLocale: Locale? = null, requestCode: Long? = null): Boolean {
        val log = client.log
        val cancellation = object : CancellationTransaction {
            override val requestId: String? = requestId
            override fun onSuccess(request: Request, transaction: Transaction) = logProcessed(log, "cancellation", transaction)
            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) = logFailure(log, "cancellation", request, failure)
        }
        return client.transactionManager.requestFor(cancellation, requestCode) { request -> a(log, requestCode, cancellation, cardHolderLocale, request) }
    }

    /** A cancellation of the transaction of a request that this client processed. */
    @JvmStatic
    fun cancellationTransactionProcessedSample(client: Client, processed: Processed): Boolean {
        val log = client.log
        val cancellation = object : CancellationTransaction {
            override val requestId: String? = processed.requestId
            override fun onSuccess(request: Request, transaction: Transaction) = logProcessed(log, "cancellation of processed request", transaction)
            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) = logFailure(log, "cancellation of processed request", request, failure)
        }
        return client.transactionManager.requestFor(cancellation) { request -> a(log, processed, cancellation, request) }
    }

    /** Processes the pending transaction of [requestId], or the first one, with the receipt in [receipt]'s tier. */
    @JvmStatic
    @JvmOverloads
    fun processPendingTransactionSample(client: Client, requestId: String? = null, receipt: Tier? = null, requestCode: Long? = null): Boolean {
        val log = client.log
        val pendingTransaction = object : ProcessPendingTransaction {
            override val requestId: String? = requestId
            override fun onSuccess(request: Request, transaction: Transaction) = logProcessed(log, "pending transaction", transaction)
            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) = logFailure(log, "pending transaction", request, failure)
        }
        return client.transactionManager.requestFor(pendingTransaction, requestCode) { request -> a(log, requestCode, pendingTransaction, receipt, request) }
    }

    /*
     * The request handlers: each logs the request, applies the options the sample is about and
     * processes the request.
     */

    @JvmStatic
    fun processPayment(log: Logger, payment: PaymentTransaction, request: Request) = process(log, "payment", request, payment)

    @JvmStatic
    fun processPaymentLateAmount(log: Logger, payment: PaymentTransaction, request: Request) = process(log, "payment with late amount", request, payment)

    @JvmStatic
    fun processPaymentWithReceipt(log: Logger, payment: PaymentTransaction, request: Request) {
        request.options<TransactionRequestOptions>().receipt = Tier.LOCAL
        process(log, "payment with receipt", request, payment)
    }

    @JvmStatic
    fun processRefundLateAmount(log: Logger, refund: RefundTransaction, request: Request) = process(log, "refund with late amount", request, refund)

    @JvmStatic
    fun processLoyaltyWithProcessingUpdates(log: Logger, loyaltyPayment: LoyaltyTransaction, request: Request) {
        request.options.processingUpdates = true
        process(log, "loyalty payment with processing updates", request, loyaltyPayment)
    }

    /** Switch-back timeout and resumed deadline, when given, go into the request options. */
    @JvmStatic
    fun a(log: Logger, payment: PaymentTransaction, switchBackTimeout: Long?, resumedDeadline: Long?, request: Request) {
        switchBackTimeout?.let { request.options.switchBackTimeout = it }
        resumedDeadline?.let { request.options.resumedDeadline = it }
        process(log, "payment with switch-back timeout", request, payment)
    }

    @JvmStatic
    fun a(log: Logger, batchType: BatchType, payment: PaymentTransaction, compatibility: ClientCompatibility?, request: Request) {
        request.options<TransactionRequestOptions>().batchType = batchType
        compatibility?.let { request.options.compatibility = it }
        process(log, "payment in $batchType batch", request, payment)
    }

    @JvmStatic
    fun a(log: Logger, requestCode: Long?, loyaltyPayment: LoyaltyTransaction, request: Request) = process(log, "loyalty payment", request, loyaltyPayment, requestCode)

    @JvmStatic
    fun a(log: Logger, requestCode: Long?, refund: RefundTransaction, request: Request) = process(log, "refund", request, refund, requestCode)

    @JvmStatic
    fun a(log: Logger, requestCode: Long?, cancellation: CancellationTransaction, cardHolderLocale: Locale?, request: Request) {
        cardHolderLocale?.let { request.options<TransactionRequestOptions>().cardHolderLocale = it }
        process(log, "cancellation", request, cancellation, requestCode)
    }

    @JvmStatic
    fun a(log: Logger, processed: Processed, cancellation: CancellationTransaction, request: Request) {
        log("Cancelling processed request: %s -> %s", processed.requestId, processed)
        process(log, "cancellation", request, cancellation)
    }

    @JvmStatic
    fun a(log: Logger, requestCode: Long?, pendingTransaction: ProcessPendingTransaction, receipt: Tier?, request: Request) {
        receipt?.let { request.options<TransactionRequestOptions>().receipt = it }
        process(log, "pending transaction", request, pendingTransaction, requestCode)
    }

    @JvmStatic
    fun processPaymentWithPosReferenceNumber(log: Logger, switchBackTimeout: Long?, posReferenceNumber: String?, payment: PaymentTransaction, compatibility: ClientCompatibility?, request: Request) =
        processWithDetails(log, "payment", posReferenceNumber, switchBackTimeout, compatibility, request, payment)

    @JvmStatic
    fun processPaymentWithDetails(log: Logger, posReferenceNumber: String?, switchBackTimeout: Long?, payment: PaymentTransaction, compatibility: ClientCompatibility?, request: Request) =
        processWithDetails(log, "payment", posReferenceNumber, switchBackTimeout, compatibility, request, payment)

    @JvmStatic
    fun processRefundWithPosReferenceNumber(log: Logger, switchBackTimeout: Long?, posReferenceNumber: String?, refund: RefundTransaction, compatibility: ClientCompatibility?, request: Request) =
        processWithDetails(log, "refund", posReferenceNumber, switchBackTimeout, compatibility, request, refund)

    @JvmStatic
    fun processLoyaltyWithPosReferenceNumber(log: Logger, switchBackTimeout: Long?, posReferenceNumber: String?, loyaltyPayment: LoyaltyTransaction, compatibility: ClientCompatibility?, request: Request) =
        processWithDetails(log, "loyalty payment", posReferenceNumber, switchBackTimeout, compatibility, request, loyaltyPayment)

    @JvmStatic
    fun processLoyaltyWithSurcharge(log: Logger, posReferenceNumber: String?, switchBackTimeout: Long?, loyaltyPayment: LoyaltyTransaction, compatibility: ClientCompatibility?, request: Request) =
        processWithDetails(log, "loyalty payment with surcharge ${loyaltyPayment.surcharge ?: "unset"}", posReferenceNumber, switchBackTimeout, compatibility, request, loyaltyPayment)

    /** The POS reference number is the action's own; switch-back timeout and compatibility, when given, go into the request options. */
    private fun processWithDetails(log: Logger, label: String, posReferenceNumber: String?, switchBackTimeout: Long?, compatibility: ClientCompatibility?, request: Request, action: TransactionAction<*>) {
        switchBackTimeout?.let { request.options.switchBackTimeout = it }
        compatibility?.let { request.options.compatibility = it }
        log("Got request id for %s with pos reference number '%s': %s -> %s", label, posReferenceNumber ?: "none", request.id, action)
        request.process()
    }

    private fun process(log: Logger, label: String, request: Request, action: TransactionAction<*>, requestCode: Long? = request.requestCode) {
        log("Got request id for %s: (%s, %s) -> %s", label, request.id, requestCode ?: "no code", action)
        request.process()
    }

    private fun logProcessed(log: Logger, label: String, transaction: Transaction) {
        log("Processed %s: %s -> %s", label, transaction.state, transaction)
    }

    private fun logFailure(log: Logger, label: String, request: Request?, failure: Failure) {
        log(failure.asFailureException(request), if (request == null) "Could not get request id for $label: %s" else "Could not process $label: $request -> %s", failure)
    }

    /** The loyalty payments answer the amount asked for with the loyalty token with their own amount. */
    private fun answerAmount(log: Logger, amount: Amount, request: Request, token: LoyaltyToken, callback: Action.Callback<Amount>) {
        log("Incoming loyalty token: %s -> %s", request, token)
        callback.invoke(request, amount)
    }

}
