package io.renbeza.client.transaction

import factory.ClientFactory.Companion.toFailure as failureOf

import requests.requestSuspendResume
import requests.runRequest

import app.dispatch2.ChunkedRequestCallback
import app.dispatch2.RequestDispatcher
import app.dispatch2.SuspendAction

import io.renbeza.client.Action
import io.renbeza.client.Client
import io.renbeza.client.Entity
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Outcome
import io.renbeza.client.Privileges
import io.renbeza.client.Request
import io.renbeza.client.RequestOptions
import io.renbeza.client.Tier
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Batch
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.domain.Receipt
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Transaction
import io.renbeza.client.meta.Compatibility
import io.renbeza.client.meta.Outcome as Support
import io.renbeza.client.meta.RenbezaApp
import io.renbeza.client.meta.Require
import io.renbeza.client.outcomeOf

import java.util.Locale

// The suspending forms of the transaction actions: call returns the result or throws the
// FailureException of the failure; callCatching returns the outcome instead, as the config
// actions' forms do.

@Require(privileges = [Privileges.GET_TRANSACTIONS, Privileges.GET_TRANSACTIONS_REMOTE])
public suspend fun GetBatches.Caller.call(manager: TransactionManager, timeoutMillis: Long? = null): List<Batch> = runRequest(manager, timeoutMillis, object : ChunkedRequestCallback<Batch>(), GetBatches {
    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        onFailure(request, failure)
    }

    override fun toString(): String = stringify("GetBatches.callAwait")
})

@Require(privileges = [Privileges.GET_TRANSACTIONS, Privileges.GET_TRANSACTIONS_REMOTE])
public suspend fun GetBatches.Caller.callCatching(client: Client, timeoutMillis: Long? = null): Outcome<List<Batch>> = try {
    outcomeOf<List<Batch>>(call(client.transactionManager, timeoutMillis), null)
} catch (e: Throwable) {
    outcomeOf<List<Batch>>(null, failureOf(e, null, null))
}

@Require(privileges = [Privileges.GET_TRANSACTIONS, Privileges.GET_TRANSACTIONS_REMOTE])
public suspend fun GetTransactions.Caller.call(manager: TransactionManager, batchNumber: String? = null, origin: Tier? = null, @Compatibility(operator = RenbezaApp.LessThan, outcome = Support.NULL, version = "1.8.0") entity: Entity? = null, timeoutMillis: Long? = null): List<Transaction> = runRequest(manager, timeoutMillis, object : ChunkedRequestCallback<Transaction>(GetTransactions.TRANSACTION_LIMIT), GetTransactions {
    override val batchNumber: String? = batchNumber

    override val origin: Tier? = origin

    override val entity: Entity? = entity

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        onFailure(request, failure)
    }

    // As in GetTransactions.call: the entity is shown instead of the origin when both are given.
    override fun toString(): String = stringify("GetTransactions.callAwait", "batch-number: ${batchNumber ?: "none"}; " + (entity?.let { "entity: $it" } ?: "origin: ${origin ?: "any"}"))
})

@Require(privileges = [Privileges.GET_TRANSACTIONS, Privileges.GET_TRANSACTIONS_REMOTE])
public suspend fun GetTransactions.Caller.callCatching(client: Client, batchNumber: String? = null, origin: Tier? = null, @Compatibility(operator = RenbezaApp.LessThan, outcome = Support.NULL, version = "1.8.0") entity: Entity? = null, timeoutMillis: Long? = null): Outcome<List<Transaction>> = try {
    outcomeOf<List<Transaction>>(call(client.transactionManager, batchNumber, origin, entity, timeoutMillis), null)
} catch (e: Throwable) {
    outcomeOf<List<Transaction>>(null, failureOf(e, null, null))
}

@Require(privileges = [Privileges.GET_TRANSACTIONS])
public suspend fun GetTransaction.Caller.call(manager: TransactionManager, requestId: String?, locale: Locale? = null, timeoutMillis: Long? = null): Transaction = requestSuspendResume(manager as RequestDispatcher<*>, object : SuspendAction<Transaction>(), GetTransaction {
    override val requestId: String? = requestId

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        onFailure(request, failure)
    }

    override fun toString(): String = stringify("GetTransaction.callAwait", "request-id: $requestId; receipt: ${locale ?: "no"}")
}, timeoutMillis) { request, requestOptions ->
    applyLocaleOptions(locale, request, requestOptions, requestOptions as TransactionRequestOptions)
}

@Require(privileges = [Privileges.GET_TRANSACTIONS])
public suspend fun GetTransaction.Caller.callCatching(client: Client, requestId: String?, locale: Locale? = null, timeoutMillis: Long? = null): Outcome<Transaction> = try {
    outcomeOf(Transaction::class.java, call(client.transactionManager, requestId, locale, timeoutMillis), null)
} catch (e: Throwable) {
    outcomeOf(Transaction::class.java, null, failureOf(e, null, null))
}

@Require(privileges = [Privileges.GET_TRANSACTIONS])
public suspend fun GetReceipt.Caller.call(manager: TransactionManager, requestId: String?, locale: Locale? = null, timeoutMillis: Long? = null): Receipt = requestSuspendResume(manager as RequestDispatcher<*>, object : SuspendAction<Receipt>(), GetReceipt {
    override val requestId: String? = requestId

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        onFailure(request, failure)
    }

    override fun toString(): String = stringify("GetReceipt.callAwait", "request-id: $requestId; locale: ${locale ?: "default"}")
}, timeoutMillis) { request, requestOptions ->
    applyLocale(locale, request, requestOptions, requestOptions as TransactionRequestOptions)
}

@Require(privileges = [Privileges.GET_TRANSACTIONS])
public suspend fun GetReceipt.Caller.callCatching(client: Client, requestId: String?, locale: Locale? = null, timeoutMillis: Long? = null): Outcome<Receipt> = try {
    outcomeOf(Receipt::class.java, call(client.transactionManager, requestId, locale, timeoutMillis), null)
} catch (e: Throwable) {
    outcomeOf(Receipt::class.java, null, failureOf(e, null, null))
}

@Require(privileges = [Privileges.PURCHASE, Privileges.PURCHASE_LATE_AMOUNT])
public suspend fun PaymentTransaction.Caller.call(
    manager: TransactionManager,
    amount: Amount?,
    scheme: Scheme? = null,
    @Compatibility(operator = RenbezaApp.LessThan, version = "1.5.0", outcome = Support.FAILURE) posReferenceNumber: String? = null,
    @Compatibility(operator = RenbezaApp.LessThan, version = "1.8.0", outcome = Support.FAILURE) @Require(privileges = [Privileges.STORE_CARD]) storeCard: StoreCard? = null,
    @Compatibility(operator = RenbezaApp.LessThan, version = "2.1.0", outcome = Support.FAILURE) surcharge: Boolean? = null,
    timeoutMillis: Long? = null
): Transaction = runRequest(manager, timeoutMillis, object : SuspendAction<Transaction>(), PaymentTransaction {
    override val amount: Amount? = amount
    override val scheme: Scheme? = scheme
    override val posReferenceNumber: String? = posReferenceNumber
    override val storeCard: StoreCard? = storeCard
    override val surcharge: Boolean? = surcharge

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        onFailure(request, failure)
    }

    override fun toString(): String = stringify("PaymentTransaction.callAwait", "amount: ${amount ?: "late"}; scheme: ${scheme ?: "default"}; pos-ref-number: ${posReferenceNumber ?: "none"}${if (storeCard == null) "" else "; store-card: $storeCard"}${if (surcharge == null) "" else "; surcharge: $surcharge"}")
})

@Require(privileges = [Privileges.PURCHASE, Privileges.PURCHASE_LATE_AMOUNT])
public suspend fun PaymentTransaction.Caller.callCatching(
    client: Client,
    amount: Amount?,
    scheme: Scheme? = null,
    @Compatibility(operator = RenbezaApp.LessThan, version = "1.5.0", outcome = Support.FAILURE) posReferenceNumber: String? = null,
    @Compatibility(operator = RenbezaApp.LessThan, version = "1.8.0", outcome = Support.FAILURE) @Require(privileges = [Privileges.STORE_CARD]) storeCard: StoreCard? = null,
    @Compatibility(operator = RenbezaApp.LessThan, version = "2.1.0", outcome = Support.FAILURE) surcharge: Boolean? = null,
    timeoutMillis: Long? = null
): Outcome<Transaction> = try {
    outcomeOf(Transaction::class.java, call(client.transactionManager, amount, scheme, posReferenceNumber, storeCard, surcharge, timeoutMillis), null)
} catch (e: Throwable) {
    // The failure may still hold the transaction, which outcomeOf then takes as the result.
    outcomeOf(Transaction::class.java, null, failureOf(e, null, null))
}

@Require(privileges = [Privileges.PURCHASE])
public suspend fun LoyaltyTransaction.Caller.call(
    manager: TransactionManager,
    amount: Amount,
    scheme: Scheme? = null,
    @Compatibility(operator = RenbezaApp.LessThan, outcome = Support.FAILURE, version = "1.5.0") posReferenceNumber: String? = null,
    @Compatibility(operator = RenbezaApp.LessThan, outcome = Support.FAILURE, version = "1.8.0") @Require(privileges = [Privileges.STORE_CARD]) storeCard: StoreCard? = null,
    @Compatibility(operator = RenbezaApp.LessThan, outcome = Support.FAILURE, version = "2.1.0") surcharge: Boolean? = null,
    timeoutMillis: Long? = null,
    onAmount: LoyaltyTransactionOnAmount
): Transaction = runRequest(manager, timeoutMillis, object : SuspendAction<Transaction>(), LoyaltyTransaction {
    override val amount: Amount = amount
    override val scheme: Scheme? = scheme
    override val posReferenceNumber: String? = posReferenceNumber
    override val storeCard: StoreCard? = storeCard
    override val surcharge: Boolean? = surcharge

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        onFailure(request, failure)
    }

    override fun onAmount(request: Request, token: LoyaltyToken, callback: Action.Callback<Amount>) {
        onAmount.onAmount(request, token, callback)
    }

    override fun toString(): String = stringify("LoyaltyTransaction.callAwait", "amount: $amount; scheme: ${scheme ?: "default"}; pos-ref-number: ${posReferenceNumber ?: "none"}${storeCard?.let { "; store-card: $it" } ?: ""}${surcharge?.let { "; surcharge: $it" } ?: ""}")
})

@Require(privileges = [Privileges.PURCHASE])
public suspend fun LoyaltyTransaction.Caller.callCatching(
    client: Client,
    amount: Amount,
    scheme: Scheme? = null,
    @Compatibility(operator = RenbezaApp.LessThan, outcome = Support.FAILURE, version = "1.5.0") posReferenceNumber: String? = null,
    @Compatibility(operator = RenbezaApp.LessThan, outcome = Support.FAILURE, version = "1.8.0") @Require(privileges = [Privileges.STORE_CARD]) storeCard: StoreCard? = null,
    @Compatibility(operator = RenbezaApp.LessThan, outcome = Support.FAILURE, version = "2.1.0") surcharge: Boolean? = null,
    timeoutMillis: Long? = null,
    onAmount: LoyaltyTransactionOnAmount
): Outcome<Transaction> = try {
    outcomeOf(Transaction::class.java, call(client.transactionManager, amount, scheme, posReferenceNumber, storeCard, surcharge, timeoutMillis, onAmount), null)
} catch (e: Throwable) {
    outcomeOf(Transaction::class.java, null, failureOf(e, null, null))
}

@Require(privileges = [Privileges.REFUND, Privileges.REFUND_LATE_AMOUNT])
public suspend fun RefundTransaction.Caller.call(manager: TransactionManager, amount: Amount?, scheme: Scheme? = null, @Compatibility(operator = RenbezaApp.LessThan, outcome = Support.FAILURE, version = "1.5.0") posReferenceNumber: String? = null, timeoutMillis: Long? = null): Transaction = runRequest(manager, timeoutMillis, object : SuspendAction<Transaction>(), RefundTransaction {
    override val amount: Amount? = amount
    override val scheme: Scheme? = scheme
    override val posReferenceNumber: String? = posReferenceNumber

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        onFailure(request, failure)
    }

    override fun toString(): String = stringify("RefundTransaction.callAwait", "amount: ${amount ?: "late"}; scheme: ${scheme ?: "default"}; pos-ref-number: ${posReferenceNumber ?: "none"}")
})

@Require(privileges = [Privileges.REFUND, Privileges.REFUND_LATE_AMOUNT])
public suspend fun RefundTransaction.Caller.callCatching(client: Client, amount: Amount?, scheme: Scheme? = null, @Compatibility(operator = RenbezaApp.LessThan, outcome = Support.FAILURE, version = "1.5.0") posReferenceNumber: String? = null, timeoutMillis: Long? = null): Outcome<Transaction> = try {
    outcomeOf(Transaction::class.java, call(client.transactionManager, amount, scheme, posReferenceNumber, timeoutMillis), null)
} catch (e: Throwable) {
    outcomeOf(Transaction::class.java, null, failureOf(e, null, null))
}

@Require(privileges = [Privileges.CANCELLATION])
public suspend fun CancellationTransaction.Caller.call(manager: TransactionManager, transactionId: String? = null, locale: Locale? = null, timeoutMillis: Long? = null): Transaction = requestSuspendResume(manager as RequestDispatcher<*>, object : SuspendAction<Transaction>(), CancellationTransaction {
    // Null cancels the latest transaction, as in CancellationTransaction.call.
    override val requestId: String? = transactionId

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        onFailure(request, failure)
    }

    override fun toString(): String = stringify("CancellationTransaction.callAwait", "request-id: ${transactionId ?: "latest"}; locale: ${locale ?: "default"}")
}, timeoutMillis) { request, requestOptions ->
    CancellationTransaction.applyLocale(locale, request, requestOptions, requestOptions as TransactionRequestOptions)
}

@Require(privileges = [Privileges.CANCELLATION])
public suspend fun CancellationTransaction.Caller.callCatching(client: Client, transactionId: String? = null, locale: Locale? = null, timeoutMillis: Long? = null): Outcome<Transaction> = try {
    outcomeOf(Transaction::class.java, call(client.transactionManager, transactionId, locale, timeoutMillis), null)
} catch (e: Throwable) {
    outcomeOf(Transaction::class.java, null, failureOf(e, null, null))
}

@Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "1.8.0")
@Require(privileges = [Privileges.GET_TRANSACTIONS_REMOTE, Privileges.PURCHASE, Privileges.REFUND])
public suspend fun ProcessPendingTransaction.Caller.call(manager: TransactionManager, requestId: String? = null, receipt: Tier? = null, timeoutMillis: Long? = null): Transaction = requestSuspendResume(manager as RequestDispatcher<*>, object : SuspendAction<Transaction>(), ProcessPendingTransaction {
    // Null processes the first pending transaction, as in ProcessPendingTransaction.call.
    override val requestId: String? = requestId

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        onFailure(request, failure)
    }

    override fun toString(): String = stringify("ProcessPendingTransaction.callAwait", "request-id: ${requestId ?: "first"}; receipt: ${receipt ?: "no"}")
}, timeoutMillis) { request, requestOptions ->
    applyTier(receipt, request, requestOptions, requestOptions as TransactionRequestOptions)
}

@Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "1.8.0")
@Require(privileges = [Privileges.GET_TRANSACTIONS_REMOTE, Privileges.PURCHASE, Privileges.REFUND])
public suspend fun ProcessPendingTransaction.Caller.callCatching(client: Client, requestId: String? = null, receipt: Tier? = null, timeoutMillis: Long? = null): Outcome<Transaction> = try {
    outcomeOf(Transaction::class.java, call(client.transactionManager, requestId, receipt, timeoutMillis), null)
} catch (e: Throwable) {
    outcomeOf(Transaction::class.java, null, failureOf(e, null, null))
}

/** The options handler of [GetTransaction.Caller.call]: the locale picks the receipt tier and the card holder locale. */
public fun applyLocaleOptions(locale: Locale?, request: Request, options: RequestOptions, transactionOptions: TransactionRequestOptions) {
    transactionOptions.receipt = if (locale == null) Tier.REMOTE else Tier.LOCAL
    transactionOptions.cardHolderLocale = locale
}

/** The options handler of [GetReceipt.Caller.call]: a locale becomes the card holder locale. */
public fun applyLocale(locale: Locale?, request: Request, options: RequestOptions, transactionOptions: TransactionRequestOptions) {
    if (locale != null) {
        transactionOptions.cardHolderLocale = locale
    }
}

/** The options handler of [ProcessPendingTransaction.Caller.call]: a receipt tier asks for the receipt. */
public fun applyTier(receipt: Tier?, request: Request, options: RequestOptions, transactionOptions: TransactionRequestOptions) {
    if (receipt != null) {
        transactionOptions.receipt = receipt
    }
}
