package io.renbeza.client.samples

import android.annotation.SuppressLint
import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.defaultCurrency
import io.renbeza.client.Client
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.callPromise
import io.renbeza.client.Failure
import io.renbeza.client.FailureUtil
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RequestHandler
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.RequestOptions
import io.renbeza.client.textOf
import io.renbeza.client.sinceLastUpdate
import io.renbeza.client.Tier
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.DomainUtil
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionTypes
import io.renbeza.client.meta.ShortLived
import io.renbeza.client.transaction.CancellationTransaction
import io.renbeza.client.transaction.LoyaltyTransaction
import io.renbeza.client.transaction.PaymentTransaction
import io.renbeza.client.transaction.ProcessPendingTransaction
import io.renbeza.client.transaction.RefundTransaction
import io.renbeza.client.transaction.StoreCard
import io.renbeza.client.transaction.TransactionAction
import io.renbeza.client.transaction.TransactionManager
import io.renbeza.client.transaction.TransactionRequestOptions
import io.renbeza.client.transaction.TransactionUtil
import java.util.Locale
import java.util.concurrent.CompletionStage
import java.util.concurrent.atomic.AtomicReference

internal object ProcessTransactionCallSamples {

    /**
     * This returns null when no request id was obtained. The transaction outcome arrives later
     * through the callback.
     */
    @JvmStatic
    fun paymentTransactionSample(client: Client, amount: Amount, scheme: Scheme? = null): Request? {
        //<editor-fold desc="Implementation">
        // Prepare the logger from client
        val logger = client.log
        // Call payment transaction
        return PaymentTransaction.Caller.call(client.transactionManager, amount, scheme) { transaction, failure ->
            logSchemePaymentResult(logger, scheme, transaction, failure)
        }.also { request ->
            if (request == null) {
                logger.invoke("Could not get request id for payment")
            } else {
                logger.invoke("Got request id for payment: %s -> %s: %s", request.id, request.action, request.capabilities)
            }
        }
        //</editor-fold>
    }

    /**
     * null is passed as the amount. The logged transaction.amount shows the amount the payment was
     * processed with.
     */
    @JvmStatic
    fun paymentTransactionLateAmountSample(client: Client, scheme: Scheme? = null): Request? {
        //<editor-fold desc="Implementation">
        // Prepare the logger from client
        val logger = client.log
        // Call payment transaction without an amount
        return PaymentTransaction.Caller.call(client.transactionManager, null, scheme) { transaction, failure ->
            when {
                // Handle the failure
                failure != null -> logger.invoke(failure.asFailureException(), "Could not process payment: %s", transaction ?: "no transaction")
                else -> logger.invoke("Processed payment: %s -> %s: %s", transaction!!.store, transaction.amount, transaction)
            }
        }.also { request ->
            if (request == null) {
                logger.invoke("Could not get request id for payment")
            } else {
                logger.invoke("Got request id for payment: %s -> %s", request.id, request.action)
            }
        }
        //</editor-fold>
    }

    @JvmStatic
    fun paymentTransactionCallPromiseSample(client: Client, amount: Amount, scheme: Scheme? = null): CompletionStage<Transaction> {
        //<editor-fold desc="Implementation">
        val logger = client.log
        // callPromise turns the callback result into a CompletionStage. A failure completes the
        // stage exceptionally, and exceptionally below receives it.
        return callPromise<Transaction> { callback ->
            PaymentTransaction.Caller.call(client.transactionManager, amount, scheme, process = null, callback = callback)
        }.thenApply { transaction ->
            when (scheme) {
                // No scheme given
                null -> when (transaction.scheme) {
                    // Null scheme on the transaction means there was no default scheme.
                    null -> logger.invoke("Processed payment with no scheme (no default): %s -> %s", transaction.store, transaction)
                    // A default scheme was used.
                    else -> logger.invoke("Processed payment with default scheme: %s -> %s: %s", transaction.store, transaction.scheme, transaction)
                }
                // Explicitly no scheme given
                Scheme.NO_SCHEME -> when (transaction.scheme) {
                    // No scheme was used.
                    null -> logger.invoke("Processed payment with no scheme: %s -> %s", transaction.store, transaction)
                    // A default scheme was used regardless.
                    else -> logger.invoke("Processed payment with default scheme (ignored no scheme): %s -> %s: %s", transaction.store, transaction.scheme, transaction)
                }
                // The given scheme was specified.
                else -> logger.invoke("Processed payment with specified scheme: %s -> %s: %s", transaction.store, transaction.scheme, transaction)
            }
            // The transaction is returned unchanged so later stages still get it after logging.
            transaction
        }.exceptionally { throwable: Throwable? ->
            // Catch the exception that occurred for failures.
            // Use rootCause to unwrap all wrapping causes (e.g. CompletionException for this sample).
            val failure = FailureUtil.rootCause(throwable)
            // Log the exception and get the failed transaction out of the failure, if any.
            logger.invoke(throwable, "Could not process payment: %s", failure?.get(Transaction::class.java) ?: "no transaction")
            // Always return the result -> null on exceptions.
            null
        }
        //</editor-fold>
    }

    @SuppressLint("WrongThread")
    @JvmStatic
    fun paymentTransactionNonBlockingOnRequestSample(client: Client, amount: Amount, scheme: Scheme? = null) {
        //<editor-fold desc="Implementation">
        // Prepare the logger from client
        val logger = client.log
        // Request obtained via onRequest
        var obtainedRequest: Request? = null
        // Callback that also receives the request via RequestHandlerOnRequest
        val callback = object : CallerCallback<Transaction>, RequestHandlerOnRequest {
            override fun invoke(transaction: Transaction?, failure: Failure?) {
                // onRequest is expected to run before this result callback. If no request was
                // obtained, the outcome is logged as a failure to get a request id, even when
                // failure is null, and no later branch runs.
                if (obtainedRequest == null) {
                    logger.invoke(failure?.asFailureException(), "Could not get request id for payment")
                    return
                } else if (failure != null) {
                    // This branch is reached only when a request exists, so the request, failure
                    // code and message can all be logged together.
                    logger.invoke(failure.asFailureException(), "Could not process payment: %s -> %d: %s -> %s", obtainedRequest, failure.code, failure.message, transaction ?: "no transaction")
                    return
                }
                when {
                    // No scheme given
                    scheme == null -> when (transaction!!.scheme) {
                        // Null scheme on the transaction means there was no default scheme.
                        null -> logger.invoke("Processed payment with no scheme (no default): %s -> %s", transaction.store, transaction)
                        // A default scheme was used.
                        else -> logger.invoke("Processed payment with default scheme: %s -> %s: %s", transaction.store, transaction.scheme, transaction)
                    }
                    // Explicitly no scheme given
                    scheme == Scheme.NO_SCHEME -> when (transaction!!.scheme) {
                        // No scheme was used.
                        null -> logger.invoke("Processed payment with no scheme: %s -> %s", transaction.store, transaction)
                        // A default scheme was used regardless.
                        else -> logger.invoke("Processed payment with default scheme (ignored no scheme): %s -> %s: %s", transaction.store, transaction.scheme, transaction)
                    }
                    // The given scheme was specified.
                    else -> logger.invoke("Processed payment with specified scheme: %s -> %s: %s", transaction!!.store, transaction.scheme, transaction)
                }
            }

            // The request is stored for invoke, which uses it to tell a failed request from a
            // failed payment.
            override fun onRequest(request: Request) {
                obtainedRequest = request
            }
        }
        // Call payment transaction
        PaymentTransaction.Caller.call(client.transactionManager, amount, scheme, process = null, callback = callback)
        // Intentionally left blank - result is handled by given callback instance
        //</editor-fold>
    }

    /**
     * The failure is checked first because the transaction may be null then. Each later branch
     * dereferences the transaction with !!.
     */
    @JvmStatic fun logSchemePaymentResult(logger: Logger, scheme: Scheme?, transaction: Transaction?, failure: Failure?) {
        when {
            // Handle the failure
            failure != null -> logger.invoke(failure.asFailureException(), "Could not process payment: %s", transaction ?: "no transaction")
            // No scheme given
            scheme == null -> when (transaction!!.scheme) {
                // Null scheme on the transaction means there was no default scheme.
                null -> logger.invoke("Processed payment with no scheme (no default): %s -> %s", transaction.store, transaction)
                // A default scheme was used.
                else -> logger.invoke("Processed payment with default scheme: %s -> %s: %s", transaction.store, transaction.scheme, transaction)
            }
            // Explicitly no scheme given
            scheme == Scheme.NO_SCHEME -> when (transaction!!.scheme) {
                // No scheme was used.
                null -> logger.invoke("Processed payment with no scheme: %s -> %s", transaction.store, transaction)
                // A default scheme was used regardless.
                else -> logger.invoke("Processed payment with default scheme (ignored no scheme): %s -> %s: %s", transaction.store, transaction.scheme, transaction)
            }
            // The given scheme was specified.
            else -> logger.invoke("Processed payment with specified scheme: %s -> %s: %s", transaction!!.store, transaction.scheme, transaction)
        }
    }

    /**
     * No request is kept here, so the outcome and any request details are seen only through the
     * callback.
     */
    @SuppressLint("WrongThread")
    @JvmStatic
    fun paymentTransactionNonBlockingSample(client: Client, amount: Amount, scheme: Scheme? = null) {
        //<editor-fold desc="Implementation">
        // Prepare the logger from client
        val logger = client.log
        // Call payment transaction
        PaymentTransaction.Caller.call(client.transactionManager, amount, scheme, process = null) { transaction, failure ->
            logSchemePaymentResult(logger, scheme, transaction, failure)
        }
        // Intentionally left blank - result is handled by given callback
        //</editor-fold>
    }

    @JvmStatic
    fun paymentTransactionWithStoreCardSample(client: Client, amount: Amount, card: StoreCard? = StoreCard.YES, compatibility: ClientCompatibility? = null): Request? {
        //<editor-fold desc="Implementation">
        // Prepare the logger from client
        val logger = client.log
        // The message
        val cardLabel = when (card) {
            StoreCard.NO -> "without"
            StoreCard.YES -> "with lenient"
            StoreCard.YES_OR_CANCEL -> "with strict"
            else -> "ignoring"
        }
        // Holds the request for the result callback
        val requestHolder = AtomicReference<Request?>()
        // Call payment transaction without processing it right away
        return PaymentTransaction.Caller.call(client.transactionManager,
                amount,
                // Simply supply the store card enum.
                storeCard = card,
                process = false
        ) { transaction, failure ->
            logStoreCardResult(requestHolder, logger, cardLabel, transaction, failure)
        }.also { request ->
            if (request == null) {
                logger.invoke("Could not get request id for payment")
            } else {
                // The request is stored before process() is called, so logStoreCardResult can read
                // its options. If this order were swapped, the callback could find the holder
                // empty and log "default" compatibility.
                requestHolder.set(request)
                logger.invoke("Got request id for payment %s store card: (%s, %s) -> %s: %s", cardLabel, request.id, card, request, request.capabilities)
                // Modify the request options here
                val options = request.options as TransactionRequestOptions
                // Options are changed here only because the call was made with process = false.
                // The request has not been processed yet, and request.process() below starts it
                // after the options are set.
                options.compatibility = compatibility
                // Text with dynamic arguments for the user to confirm.
                TransactionUtil.set(options, 200, textOf(
                        "Store @{cardName}?",
                        "Please confirm storing your @{cardName}"
                ))
                // Process the request.
                request.process()
            }
        }
        //</editor-fold>
    }

    @JvmStatic fun logStoreCardResult(requestHolder: AtomicReference<Request?>, logger: Logger, cardLabel: String, transaction: Transaction?, failure: Failure?) {
        val request = requestHolder.get()
        // Prepare the option property for logging
        val compatibility = request?.options?.compatibility ?: "default"
        when {
            // Handle failures first
            failure != null -> {
                // Map common failures to different outcomes.
                val errorMessage = when (failure.code) {
                    // These codes get fixed messages. Any other code falls back to
                    // failure.message.
                    1510 -> "store card manually cancelled by end-user"
                    1550 -> "payment service provider failed to store the card"
                    1500 -> "card not supported by payment service provider"
                    300 -> "missing privilege(s)"
                    else -> failure.message
                }
                // Log the failure
                logger.invoke(failure.asFailureException(request), "Could not process payment %s store card with $compatibility compatibility, failure: ${failure.code} -> $errorMessage; $request -> %s", cardLabel, failure)
            }
            else -> {
                // Get the card token of the transaction
                val token = transaction?.cardToken
                logger.invoke("Processed payment %s store card with %s compatibility: %s -> (%s, %s) = %s", cardLabel, compatibility, requestHolder, token, transaction?.cardStored, transaction)
                if (token != null) {
                    // component1 and component2 split the card token into its value and its
                    // provider, and each is logged on its own line.
                    val tokenValue = DomainUtil.component1(token)
                    val provider = DomainUtil.component2(token)
                    logger.invoke("Card token: %s", tokenValue)
                    logger.invoke("Provider:   %s", provider)
                }
            }
        }
    }

    @JvmStatic
    fun paymentTransactionWithReceiptSample(client: Client, amount: Amount, scheme: Scheme? = null): Request? {
        //<editor-fold desc="Implementation">
        // Prepare the logger from client
        val logger = client.log
        // Call payment transaction without processing it right away
        val request = PaymentTransaction.Caller.call(client.transactionManager, amount, scheme, process = false) { transaction, failure ->
            logLocalisedReceiptResult(logger, transaction, failure)
        }
        if (request == null) {
            logger.invoke("Could not get request id for payment")
        } else {
            logger.invoke("Got request id for payment: %s -> %s", request.id, request.action)
            // The receipt tier and card holder locale are set while the request is still
            // unprocessed, since it was created with process = false.
            val options = request.options as TransactionRequestOptions
            // Localise the receipt locally.
            options.receipt = Tier.LOCAL
            // Set the locale for the card holder.
            options.setCardHolderLocale(Locale.US)
            // Process the request.
            request.process()
        }
        return request
        //</editor-fold>
    }

    /**
     * The transaction is read through safe calls, so a missing transaction or receipt logs as "no
     * receipt" instead of failing.
     */
    @JvmStatic fun logLocalisedReceiptResult(logger: Logger, transaction: Transaction?, failure: Failure?) {
        when {
            // Handle the failure
            failure != null -> logger.invoke(failure.asFailureException(), "Could not process payment: %s", transaction ?: "no transaction")
            else -> {
                logger.invoke("Processed payment with localised receipt: %s -> %s", transaction?.store, transaction)
                // Get the transaction receipt
                val receipt = transaction?.receipt
                // Log the receipt locale
                logger.invoke("Receipt locale: %s", receipt?.locale ?: "no receipt")
                // Log the receipt
                logger.invoke(receipt?.format() ?: "no receipt")
            }
        }
    }

    @JvmStatic
    fun loyaltyTransactionSample(client: Client, amount: Amount, scheme: Scheme? = null): Request? {
        //<editor-fold desc="Implementation">
        // Prepare the logger from client
        val logger = client.log
        val request = LoyaltyTransaction.Caller.call(client.transactionManager, amount, scheme,
                // Amount handler: halves the amount of the loyalty transaction.
                onAmountHandler = { request: Request, token: LoyaltyToken, callback: Action.Callback<Amount> ->
                    val loyaltyTransaction = request.action as LoyaltyTransaction
                    logger.invoke("Incoming loyalty token: %s -> (%s, %s, %s, %s)", request, token.token, token.scheme, token.partialPan, token.aid)
                    callback.invoke(request, loyaltyTransaction.amount.div(2))
                }
        ) { transaction, failure ->
            logLoyaltyPaymentResult(logger, transaction, failure)
        }
        if (request == null) {
            logger.invoke("Could not get request id for loyalty payment")
        } else {
            logger.invoke("Got request id for loyalty payment: %s -> %s", request.id, request.action)
        }
        return request
        //</editor-fold>
    }

    @JvmStatic fun logLoyaltyPaymentResult(logger: Logger, transaction: Transaction?, failure: Failure?) {
        when {
            // Handle the failure
            failure != null -> logger.invoke(failure.asFailureException(), "Could not process loyalty payment: %s", transaction ?: "no transaction")
            // The loyalty payment was processed.
            else -> logger.invoke("Processed loyalty payment: %s -> %s: %s", transaction!!.store, transaction.amount, transaction)
        }
    }

    @JvmStatic
    fun refundTransactionSample(client: Client, amount: Amount, scheme: Scheme? = null): Request? {
        //<editor-fold desc="Implementation">
        // Prepare the logger from client
        val logger = client.log
        // Call refund transaction
        return RefundTransaction.Caller.call(client.transactionManager, amount, scheme) { transaction, failure ->
            logRefundResult(logger, transaction, failure)
        }.also { request ->
            if (request == null) {
                logger.invoke("Could not get request id for refund")
            } else {
                logger.invoke("Got request id for refund: %s -> %s", request.id, request.action)
            }
        }
        //</editor-fold>
    }

    @JvmStatic fun logRefundResult(logger: Logger, transaction: Transaction?, failure: Failure?) {
        when {
            // Handle the failure
            failure != null -> logger.invoke(failure.asFailureException(), "Could not process refund: %s", transaction ?: "no transaction")
            // The refund was processed.
            else -> logger.invoke("Processed refund: %s -> %s: %s", transaction!!.store, transaction.amount, transaction)
        }
    }

    /**
     * null is passed as the amount, so the result is logged through safe calls without reading an
     * amount.
     */
    @JvmStatic
    fun refundTransactionLateAmountSample(client: Client, scheme: Scheme? = null): Request? {
        //<editor-fold desc="Implementation">
        // Prepare the logger from client
        val logger = client.log
        // Call refund transaction without an amount
        return RefundTransaction.Caller.call(client.transactionManager, null, scheme) { transaction, failure ->
            logRefundOutcome(logger, transaction, failure)
        }.also { request ->
            if (request == null) {
                logger.invoke("Could not get request id for refund")
            } else {
                logger.invoke("Got request id for refund: %s -> %s", request.id, request.action)
            }
        }
        //</editor-fold>
    }

    @JvmStatic fun logRefundOutcome(logger: Logger, transaction: Transaction?, failure: Failure?) {
        when {
            // Handle the failure
            failure != null -> logger.invoke(failure.asFailureException(), "Could not process refund: %s", transaction ?: "no transaction")
            // The refund was processed.
            else -> logger.invoke("Processed refund: %s -> %s", transaction?.store, transaction)
        }
    }

    /**
     * A null id and a null locale are passed on unchanged to the cancellation call.
     */
    @JvmStatic
    fun cancellationTransactionSample(client: Client, id: String? = null, locale: Locale? = null): Request? {
        //<editor-fold desc="Implementation">
        // Prepare the logger from client
        val logger = client.log
        // Call cancellation transaction
        return CancellationTransaction.Caller.call(client.transactionManager, id, locale) { transaction, failure ->
            logCancellationResult(logger, transaction, failure)
        }.also { request ->
            if (request == null) {
                logger.invoke("Could not get request id for cancellation")
            } else {
                logger.invoke("Got request id for cancellation: %s -> %s", request.id, request.action)
            }
        }
        //</editor-fold>
    }

    /**
     * A null transaction is logged through safe calls, so it does not throw here.
     */
    @JvmStatic fun logCancellationResult(logger: Logger, transaction: Transaction?, failure: Failure?) {
        when {
            // Handle the failure
            failure != null -> logger.invoke(failure.asFailureException(), "Could not process cancellation: %s", transaction ?: "no transaction")
            // We processed a cancellation.
            else -> logger.invoke("Processed cancellation: %s -> %s", transaction?.store, transaction)
        }
    }

    /**
     * This returns the Boolean from Caller.call rather than a Request, so no request id is
     * available to the caller.
     */
    @JvmStatic
    fun processPendingTransactionSample(client: Client, id: String? = null, tier: Tier? = null): Boolean {
        //<editor-fold desc="Implementation">
        // Prepare the logger from client
        val logger = client.log
        // Process a pending transaction
        return ProcessPendingTransaction.Caller.call(client.transactionManager, id, tier) { transaction, failure ->
            logPendingTransactionResult(logger, id, transaction, failure)
        }
        //</editor-fold>
    }

    /**
     * Failures are checked first. A null transaction, or a type other than PURCHASE or REFUND, is
     * reported as no pending transaction.
     */
    @JvmStatic fun logPendingTransactionResult(logger: Logger, id: String?, transaction: Transaction?, failure: Failure?) {
        when {
            // Handle the failure
            failure != null -> logger.invoke(failure.asFailureException(), "Could not process pending transaction: %s", transaction ?: "no transaction")
            else -> when (transaction?.type) {
                TransactionTypes.PURCHASE -> logger.invoke("Pending payment transaction processed: %s -> %s", transaction!!.requestId, transaction)
                TransactionTypes.REFUND -> logger.invoke("Pending refund transaction processed: %s -> %s", transaction!!.requestId, transaction)
                else -> logger.invoke("No pending transaction available: %s", id ?: "first")
            }
        }
    }

    @JvmStatic
    fun paymentTransactionWithSurchargeSample(client: Client, amount: Amount, applySurcharge: Boolean? = true, compatibility: ClientCompatibility? = null): Request? {
        //<editor-fold desc="Implementation">
        // Prepare the logger from client
        val logger = client.log
        // The message
        val surchargeLabel = when (applySurcharge) {
            true -> "with"
            false -> "without"
            null -> "ignoring"
        }
        // Holds the request for the result callback
        val requestHolder = AtomicReference<Request?>()
        // Call payment transaction without processing it right away
        return PaymentTransaction.Caller.call(client.transactionManager,
                amount,
                // Whether to apply a surcharge or not.
                surcharge = applySurcharge,
                process = false
        ) { transaction, failure ->
            logPaymentSurchargeResult(requestHolder, logger, surchargeLabel, transaction, failure)
        }.also { request ->
            if (request == null) {
                logger.invoke("Could not get request id for payment")
            } else {
                // This follows the same order as the store-card sample: the request is stored,
                // then options are set, and only then is it processed.
                requestHolder.set(request)
                logger.invoke("Got request id for payment %s surcharge: %s -> %s: %s", surchargeLabel, request.id, request, request.capabilities)
                // Modify the request options here
                val options = request.options as TransactionRequestOptions
                options.compatibility = compatibility
                // Text with dynamic arguments shown when the surcharge is applied.
                TransactionUtil.set(options, 110, textOf(
                        "Surcharge of @{amountSurcharge} applied",
                        "@{amount} + @{amountSurcharge} = @{amountFinal}"
                ))
                // Process the request.
                request.process()
            }
        }
        //</editor-fold>
    }

    @JvmStatic fun logPaymentSurchargeResult(requestHolder: AtomicReference<Request?>, logger: Logger, surchargeLabel: String, transaction: Transaction?, failure: Failure?) {
        val request = requestHolder.get()
        // Prepare the option property for logging
        val compatibility = request?.options?.compatibility ?: "default"
        when {
            // Handle failures first
            failure != null -> {
                val errorMessage = when (failure.code) {
                    // Only 1600 gets a fixed message. All other codes use failure.message.
                    1600 -> "surcharge not confirmed"
                    else -> failure.message
                }
                // Log the failure
                logger.invoke(failure.asFailureException(request), "Could not process payment %s surcharge and %s compatibility, failure: %s -> %s; %s -> %s", surchargeLabel, compatibility, failure.code, errorMessage, request, failure)
            }
            else -> {
                // The DomainUtil amount getters are called only for a non-null transaction.
                // Otherwise both values log as null.
                val amountWithoutSurcharge = if (transaction != null) DomainUtil.getAmountWithoutSurcharge(transaction) else null
                val amountSurcharge = if (transaction != null) DomainUtil.getAmountSurcharge(transaction) else null
                logger.invoke("Processed payment %s surcharge and %s compatibility: %s -> (%s, %s) = %s", surchargeLabel, compatibility, requestHolder,
                        amountSurcharge, amountWithoutSurcharge, transaction)
                logger.invoke("- Amount without surcharge:    %s", amountWithoutSurcharge)
                logger.invoke("- Surcharge amount:            %s", amountSurcharge)
                // surcharge is logged raw in the minor unit, while the lines above log Amount
                // values.
                logger.invoke("- Surcharge in the minor unit: %s", transaction?.surcharge)
                logger.invoke("- Final amount:                %s", transaction?.amount)
            }
        }
    }

    /**
     * The action must be both a TransactionAction and a RequestHandler, so the same object
     * receives the request callbacks and the outcome.
     */
    @JvmStatic
    fun <A> transactionManagerCallSample(client: Client, action: A): Boolean where A : TransactionAction<*>, A : RequestHandler {
        //<editor-fold desc="Implementation">
        return TransactionManager.Caller.call(client.transactionManager, action)
        //</editor-fold>
    }

    @JvmStatic
    fun transactionManagerCallLoyaltyTransactionSample(client: Client): Boolean {
        //<editor-fold desc="Implementation">
        // Prepare the logger from client
        val logger = client.log

        // A loyalty transaction that is also its own request handler.
        class LoyaltySampleTransaction(client: Client) : LoyaltyTransaction, RequestHandler {

            // 300 in the default currency of the client.
            override val amount: Amount = DomainUtil.amountOf(300L, client.clientManager.capabilities.defaultCurrency("DKK"))

            override fun onRequest(request: Request) {
                logger.invoke("Request obtained: %s", request)
            }

            /**
             * Options are set here, before the transaction is processed, just as the explicit
             * process = false samples do.
             */
            override fun onRequestOptions(request: Request, options: RequestOptions) {
                // Change the transaction request options here.
                val loyaltyOptions = options as TransactionRequestOptions
                // We want the receipt to be localised.
                loyaltyOptions.receipt = Tier.LOCAL
                // With the card holder locale being US English.
                loyaltyOptions.setCardHolderLocale(Locale.US)
                // Receive processing updates.
                loyaltyOptions.processingUpdates = true
            }

            override fun onSuccess(request: Request, transaction: Transaction) {
                logger.invoke("Processed loyalty payment with scheme: %s -> %s: %s -> %s", request, transaction.scheme, transaction.store, transaction)
            }

            /**
             * The token is only logged here and is not kept beyond this call.
             */
            override fun onAmount(request: Request, @ShortLived token: LoyaltyToken, callback: Action.Callback<Amount>) {
                logger.invoke("Incoming loyalty token: %s -> %s", request, token)
                // For this sample the amount is halved.
                callback.invoke(request, amount.div(2))
            }

            override fun onProcessing(request: Request, updatePropertyName: String) {
                // sinceLastUpdate fills a %d, so its value must be an integral number of
                // milliseconds.
                logger.invoke("Request %s ~%d ms ago in Renbeza: %s", updatePropertyName, request.sinceLastUpdate(), request)
            }

            override fun onFailure(m: Manager<*>, request: Request?, failure: Failure) {
                // A null request means no request id was obtained. Otherwise the request is added
                // to the message by concatenation and the failure fills the %s.
                logger.invoke(failure.asFailureException(request), if (request == null) "Could not get request id for loyalty payment: %s" else "Could not process loyalty payment: " + request + " -> %s", failure)
            }

            /**
             * epochMillis and request may both be null, so only the request state is read, through
             * a safe call.
             */
            override fun onFinal(m: Manager<*>, epochMillis: Long?, request: Request?, any: Any?) {
                logger.invoke("Loyalty payment final: %s -> %s", epochMillis, request?.state)
            }

        }

        // Call the loyalty transaction via the transaction manager
        return TransactionManager.Caller.call(client.transactionManager,
                LoyaltySampleTransaction(client),
                1001L
        )
        //</editor-fold>
    }
}
