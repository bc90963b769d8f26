/*
 * Shows several ways to obtain and process payment and loyalty transaction requests through a
 * Renbeza client, each as a standalone static sample. Each sample follows the same path: it gets a
 * Client, sometimes from ClientOptions that override logging, a request handler or option hooks.
 * It then builds an action object that carries an amount and success and failure callbacks, and
 * passes it to transactionManager.requestFor. The lambda given to requestFor receives the obtained
 * request, adjusts request.options and then calls request.process(). The samples differ in where
 * the options get set: in that lambda, in a client-level handler, or inside onAmount while a
 * loyalty payment is in flight. Every callback logs through the client's Logger, which each sample
 * captures in a local.
 */
package io.renbeza.client.samples

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle
import io.renbeza.client.Action
import io.renbeza.client.defaultCurrency
import io.renbeza.client.Client
import io.renbeza.client.ClientOptions
import io.renbeza.client.Failure
import io.renbeza.client.LogOptions
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.toJson
import io.renbeza.client.Request
import io.renbeza.client.RequestHandler
import io.renbeza.client.RequestOptions
import io.renbeza.client.textOf
import io.renbeza.client.sinceLastUpdate
import io.renbeza.client.requestHandlerOf
import io.renbeza.client.Renbeza
import io.renbeza.client.Tier
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.DomainUtil
import io.renbeza.client.domain.Integrator
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.domain.Pos
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Transaction
import io.renbeza.client.meta.ShortLived
import io.renbeza.client.transaction.LoyaltyTransaction
import io.renbeza.client.transaction.PaymentTransaction
import io.renbeza.client.transaction.TransactionAction
import io.renbeza.client.transaction.TransactionRequestOptions
import io.renbeza.client.transaction.TransactionUtil
import java.lang.ref.WeakReference
import java.util.Locale

object RequestHandlingSamples {

    /**
     * This is a sample showing an action implementing [RequestHandler], and chaining another request from
     * the [RequestHandler.onFinal] final callback.
     */
    @JvmStatic
    fun actionImplementsRequestHandlerSample(appContext: Context, integrator: Integrator = ClientSamples.createIntegratorSample()) {
        // The client-level handler logs each request as it is obtained and again when it reaches
        // its final callback. This gives a reference log to compare against the per-action handler
        // on firstPayment.
        val options = object : ClientOptions(appContext, integrator) {
            override val logOptions: LogOptions = LogOptions(3)

            override val requestHandler: RequestHandler = object : RequestHandler {
                override fun onRequest(request: Request) {
                    // The elvis operator writes the literal "no code" when the request has no
                    // request code, so the format string still gets three arguments.
                    request.log("Request obtained: %s = %s -> %s", request.requestCode ?: "no code", request, request.manager)
                }

                override fun onFinal(manager: Manager<*>, code: Long?, request: Request?, message: Any?) {
                    manager.log("Request final: %s = %s -> %s", code ?: "no code", request, manager)
                }
            }
        }
        // The currency comes from whatever client already exists, before the options-based client
        // replaces it. When there is none, the safe-call chain yields null, and defaultCurrency is
        // still called because it takes a nullable receiver, with "DKK" as its argument.
        var client: Client? = Renbeza.clientOrNull()
        val currency = client?.clientManager?.capabilities.defaultCurrency("DKK")
        client = Renbeza.clientWithOptionsOrNew(options)
        val log: Logger = client.log

        // secondPayment is declared before firstPayment because firstPayment's onFinal refers to
        // it when it chains the second request.
        val secondPayment = object : PaymentTransaction {
            override val amount: Amount = DomainUtil.amountOf(200L, currency)

            override fun onSuccess(request: Request, transaction: Transaction) {
                log("Processed second payment: (%d, %s) -> %s", request.requestCode, request.id, transaction)
            }

            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                log(failure.asFailureException(request), if (request == null) "Could not get request id for second payment: %s" else "Could not process second payment: $request -> %s", failure)
            }
        }

        // firstPayment is both the transaction action and a RequestHandler, so it carries its own
        // onFinal for this request alongside the handler in the client options.
        val firstPayment = object : PaymentTransaction, RequestHandler {
            override val amount: Amount = DomainUtil.amountOf(100L, currency)

            override fun onSuccess(request: Request, transaction: Transaction) {
                log("Processed first payment: (%d, %s) -> %s", request.requestCode, request.id, transaction)
            }

            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                log(failure.asFailureException(request), if (request == null) "Could not get request id for first payment: %s" else "Could not process first payment: $request -> %s", failure)
            }

            override fun onFinal(manager: Manager<*>, code: Long?, request: Request?, message: Any?) {
                manager.log("First payment final: (%d, %s)", code, request)
                // The second payment is requested with no check of the first one's code, request
                // or message. It is therefore chained whether the first payment succeeded or
                // failed. Request code 20 tells it apart from the first payment's 10.
                client!!.transactionManager.requestFor(secondPayment, 20L) { secondRequest ->
                    log("Got request id for second payment: (%d, %s) -> %s", secondRequest.requestCode, secondRequest.id, secondPayment)
                    secondRequest.process()
                }
            }
        }

        // Request code 10 marks the first payment. The lambda runs once a request id has been
        // obtained, and only then does process() start the payment.
        client.transactionManager.requestFor(firstPayment, 10L) { request ->
            log("Got request id for first payment: (%d, %s) -> %s", request.requestCode, request.id, firstPayment)
            request.process()
        }
    }

    /**
     * This is a sample showing how to use [ClientOptions.activityToResume] and
     * [ClientOptions.resumedDeadline].
     *
     * When a request must remain in background, the POS activity is finished in [RequestHandler.onRequest].
     * The [RequestHandler.onFinal] callback logs whether the app is resumed and which activity is resumed.
     */
    @JvmStatic
    fun activityToResumeSample(posActivity: WeakReference<Activity>, deadline: Long? = null, requestCode: Long = 333L, integrator: Integrator = ClientSamples.createIntegratorSample()) {
        // The application context is read through the weak reference, so it is null if the
        // activity has already been collected. The !! on the next line then throws, which means
        // the activity must still be reachable when this sample is called.
        val appContext: Context? = posActivity.get()?.applicationContext
        val client: Client = Renbeza.clientWithOptionsOrNew(object : ClientOptions(appContext!!, integrator) {

            override val logOptions: LogOptions = LogOptions(3)

            // The component name is read once, when the options are built. If the reference is
            // already empty, activityToResume is null.
            override val activityToResume: ComponentName? = posActivity.get()?.componentName
            // A null deadline parameter becomes 0L in the options, while onFinal still logs the
            // raw, possibly null, parameter.
            override val resumedDeadline: Long = deadline ?: 0L

            override val requestHandler: RequestHandler = object : RequestHandler {

                override fun onRequest(request: Request) {
                    request.log("Request obtained: %s = %s -> %s", request.requestCode ?: "no code", request, request.manager)

                    // finish the activity forcefully before the app-switch
                    if (request.mustRemainInBackground) {
                        // Copying the activity into a local before clear() keeps a strong
                        // reference for the finish() call below. After clear(), every later get()
                        // on the weak reference returns null.
                        val activity = posActivity.get()
                        posActivity.clear()

                        // The null check covers the case where the activity was already gone. In
                        // that case nothing is finished and only the reference is cleared.
                        if (activity != null) {
                            request.log("App-switch imminent, forcefully finishing activity: %s", activity)
                            activity.finish()
                        }
                    }
                }

                override fun onFinal(manager: Manager<*>, code: Long?, request: Request?, message: Any?) {
                    // The value is " " or " not ", spliced into "App is%sresumed", so the log
                    // reads "App is resumed" or "App is not resumed".
                    val resumed = if (manager.client.clientManager.resumed) " " else " not "
                    val resumedActivity = manager.client.clientManager.resumedActivity
                    // processed is looked up only when both the request and its id are non-null;
                    // otherwise null is logged in its place.
                    val processed = request?.id?.let { manager.client.transactionManager.processed(it) }
                    manager.log("App is%sresumed on final request (deadline: %s): %s = %s -> %s: %s -> %s", resumed, deadline, code ?: "no code", request, processed, resumedActivity, manager)
                }
            }
        })

        val log: Logger = client.log

        val payment = object : PaymentTransaction {
            // The currency is read from the client just built here, not from a previously existing
            // one as in the first sample.
            override val amount: Amount = DomainUtil.amountOf(200L, client.clientManager.capabilities.defaultCurrency("DKK"))

            override fun onSuccess(request: Request, transaction: Transaction) {
                log("Processed payment: (%d, %s) -> %s", request.requestCode, request.id, transaction)
            }

            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                log(failure.asFailureException(request), if (request == null) "Could not get request id for payment: %s" else "Could not process payment: $request -> %s", failure)
            }
        }

        // With the default arguments this request carries code 333, which onRequest and onFinal
        // log as the code.
        client.transactionManager.requestFor(payment, requestCode) { request ->
            log("Got request id for payment: (%d, %s) -> %s", request.requestCode, request.id, payment)
            request.process()
        }
    }

    /**
     * This is a sample showing how to set [RequestOptions.appLocale] on a request obtained via
     * [PaymentTransaction.call] before processing it. If no app locale is given, a random supported
     * locale is used.
     */
    @JvmStatic
    fun appLocaleCallSample(client: Client, appLocale: Locale? = null) {
        val log: Logger = client.log

        val amount = DomainUtil.amountOf(111L, client.clientManager.capabilities.defaultCurrency("DKK"))

        // process = false makes call return the request unprocessed, so its options can still be
        // changed. The trailing lambda reports the outcome: a non-null failure selects the failure
        // branch, and transaction may then be null.
        val request = PaymentTransaction.call(client.transactionManager, amount, process = false) { transaction, failure ->
            if (failure != null) {
                log(failure.asFailureException(), "Could not process payment: %s", transaction ?: "no transaction")
            } else {
                log("Processed payment: %s", transaction)
            }
        }?.apply {
            log("Got request id for payment: %s -> %s", this.id, this.action)

            val contLocale: Locale? = this.options.appLocale
            val posAppLocale = Locale.getDefault()

            // The order of the branches matters. Exact locale equality is tested first, then
            // language only. For example, en_GB against a POS default of en_US fails the first
            // test but matches "en" in the second. A null contLocale falls through to else and is
            // printed as "?".
            when {
                contLocale == posAppLocale -> log("Renbeza app uses same locale as POS app: %s", contLocale)
                contLocale?.language == posAppLocale.language -> log("Renbeza app uses same language as POS app: %s", contLocale)
                else -> log("Renbeza app uses different locale than POS app: %s != %s", contLocale ?: "?", posAppLocale)
            }

            // random() throws if supportedLocales is empty, so an explicit appLocale avoids
            // depending on the capabilities list.
            val locale = appLocale ?: capabilities.supportedLocales.random()
            options.appLocale = locale
            log("Request Renbeza app to use app locale: %s", locale)
        }

        // process() runs here, outside apply, so the locale set above is already in the options. A
        // null request is only logged.
        if (request != null) request.process() else log("Could not get request id for payment")
    }

    /**
     * Same as [appLocaleCallSample], but setting the app locale when the request is obtained via `requestFor`.
     */
    @JvmStatic
    fun appLocaleSample(client: Client, appLocale: Locale? = null) {
        val log: Logger = client.log

        val payment = object : PaymentTransaction {
            override val amount: Amount = DomainUtil.amountOf(100L, client.clientManager.capabilities.defaultCurrency("DKK"))

            override fun onSuccess(request: Request, transaction: Transaction) {
                log("Processed payment using app locale: %s -> %s: %s", request.options.appLocale, request, transaction)
            }

            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                log(failure.asFailureException(request), if (request == null) "Could not get request id for payment: %s" else "Could not process payment: $request -> %s", failure)
            }
        }

        // No request code is passed here, unlike in the first two samples. The locale is changed
        // inside the callback and before process(), which is the point this sample contrasts with
        // appLocaleCallSample.
        client.transactionManager.requestFor(payment) { request ->
            log("Got request id for payment: %s -> %s", request.id, payment)

            val options = request.options
            val contLocale: Locale? = options.appLocale
            val posAppLocale = Locale.getDefault()

            when {
                contLocale == posAppLocale -> log("Renbeza app uses same locale as POS app: %s", contLocale)
                contLocale?.language == posAppLocale.language -> log("Renbeza app uses same language as POS app: %s", contLocale)
                else -> log("Renbeza app uses different locale than POS app: %s != %s", contLocale ?: "?", posAppLocale)
            }

            // As in appLocaleCallSample, random() throws if the request's capabilities list no
            // supported locales.
            val locale = appLocale ?: request.capabilities.supportedLocales.random()
            options.appLocale = locale
            log("Request Renbeza app to use app locale: %s", locale)
            request.process()
        }
    }

    /**
     * This is a sample showing how to handle Renbeza UI processing updates information
     * by an action implementing `onProcessing`, with processing updates enabled in the request options.
     */
    @JvmStatic
    fun paymentTransactionWithProcessingUpdatesSample(client: Client, amount: Amount, scheme: Scheme? = null): Boolean {
        val log: Logger = client.log

        // The local class captures log from the enclosing function. It adds onProcessing, which
        // logs the request state, the update message and the milliseconds that sinceLastUpdate
        // reports for the request.
        class PaymentWithProcessingUpdates(override val amount: Amount, override val scheme: Scheme?) : PaymentTransaction, RequestHandler {
            override fun onSuccess(request: Request, transaction: Transaction) {
                log("Processed payment with scheme: %s -> %s: %s -> %s", request, transaction.scheme, transaction.store, transaction)
            }

            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                log(failure.asFailureException(request), if (request == null) "Could not get request id for payment: %s" else "Could not process payment: $request -> %s", failure)
            }

            override fun onProcessing(request: Request, message: String) {
                log("Renbeza processing update: %s -> %s ~%d ms ago", request.state, message, request.sinceLastUpdate())
            }
        }

        val payment = PaymentWithProcessingUpdates(amount, scheme)
        // The Boolean from requestFor is returned unchanged, so the caller sees the same result
        // this call produced.
        return client.transactionManager.requestFor(payment) { request ->
            log("Got request id for payment: %s -> %s", request.id, payment)
            // Processing updates are switched on in the request options before process(). This is
            // the setting the sample pairs with the onProcessing override.
            request.options.processingUpdates = true
            request.process()
        }
    }

    /**
     * This sample shows how to pass pos data to Renbeza and back to pos.
     */
    @JvmStatic
    fun posDataSample(client: Client, posData: PersistableBundle? = null) {
        val log: Logger = client.log

        val loyalty = object : LoyaltyTransaction {
            override val amount: Amount = DomainUtil.amountOf(100L, client.clientManager.capabilities.defaultCurrency("DKK"))

            // onAmount hands back a final amount through the callback. Here the 100 amount becomes
            // 90, and discount is the Amount difference, 100 - 90 = 10.
            override fun onAmount(request: Request, @ShortLived token: LoyaltyToken, callback: Action.Callback<Amount>) {
                val amountFinal = DomainUtil.amountOf(90L, amount.currency)
                val discount = amount - amountFinal

                // add pos data to the request options
                val posData = request.options.posData
                posData?.putString("pos-discount", "Gave $discount discount")
                posData?.putLong("pos-discount-value", discount.minor)

                // The chained posData(key, value) calls give new values, true and "test updated",
                // to the same two keys that the requestFor lambda set to false and "test".
                request.options.posData("pos-other-key", true).posData("pos-another-key", "test updated")

                log("Updated pos data: %s -> %s", posData, request.options.toJson())
                // The request and the reduced amount are passed to the callback, so the payment
                // goes on with 90 instead of 100.
                callback.invoke(request, amountFinal)
            }

            override fun onSuccess(request: Request, transaction: Transaction) {
                log("Processed loyalty payment with pos data: %s -> %s: %s", request, transaction.posData, transaction.toJson())
            }

            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                log(
                    failure.asFailureException(request),
                    if (request == null) {
                        "Could not get request id for loyalty payment: %s"
                    } else {
                        // The Transaction carried by the failure is read as a Pos. When it is
                        // missing or has no pos data, the request's own option pos data is shown
                        // instead.
                        val pos: Pos? = failure.get(Transaction::class.java)
                        val posData = pos?.posData ?: request.options.posData
                        "Could not process loyalty payment with pos data: $request -> $posData: ${request.toJson()} -> %s"
                    },
                    failure
                )
            }
        }

        client.transactionManager.requestFor(loyalty) { request ->
            log("Got request id for loyalty payment with pos data: %s -> %s", request.id, loyalty)
            val options = request.options
            // A caller-supplied bundle is used directly, so the putInt below also changes the
            // caller's bundle. Without one, a fresh empty bundle is created.
            val bundle = posData ?: PersistableBundle()
            bundle.putInt("pos-defined-key", 42)
            options.posData = bundle
            options.posData("pos-other-key", false).posData("pos-another-key", "test")
            log("Initial pos data: %s -> %s", bundle, options.toJson())
            request.process()
        }
    }

    /**
     * This is a sample showing how to prime the request options at [ClientOptions] level by letting
     * the client options implement [RequestHandler] directly.
     */
    @JvmStatic
    fun clientOptionsImplementsRequestHandlerSample(appContext: Context, subjectLoyaltyProvider: Boolean = true, locale: Locale? = null) {
        val integrator: Integrator = ClientSamples.createIntegratorSample()
        val logOptions = LogOptions(3)

        // Here the ClientOptions object itself implements RequestHandler instead of overriding
        // requestHandler. The log options are passed through the constructor rather than
        // overridden.
        val client = Renbeza.clientWithOptionsOrNew(object : ClientOptions(appContext, integrator, logOptions = logOptions), RequestHandler {

            override fun onFinal(manager: Manager<*>, code: Long?, request: Request?, message: Any?) {
                manager.log("Request final: %s = %s", code ?: "no code", request)
            }

            override fun onRequest(request: Request) {
                request.log("Request obtained: %s = %s", request.requestCode ?: "no code", request)
            }

            // onRequestOptions primes the options of each request this client handles, so the
            // actions and the requestFor lambda below set no locale themselves.
            override fun onRequestOptions(request: Request, options: RequestOptions) {
                val supportedLocales = request.capabilities.supportedLocales
                // With the default null locale, the "not in" test holds unless the list contains
                // null, so the warning is logged. appLocale is then set to null anyway.
                if (locale !in supportedLocales) request.log("Locale is not supported: %s != %s", locale, supportedLocales)
                options.appLocale = locale
                // Card-holder locale and the LOCAL receipt tier are set only on transaction
                // request options. Other option types receive just the app locale.
                if (options is TransactionRequestOptions) {
                    options.cardHolderLocale = locale
                    options.receipt = Tier.LOCAL
                    // The text with the @{amountFinal} and @{amount} placeholders is applied only
                    // when the request's action is a LoyaltyTransaction. Plain payments do not get
                    // it.
                    if (request.action is LoyaltyTransaction) {
                        TransactionUtil.set(options, 100, textOf("Loyalty payment", "Loyalty payment of @{amountFinal} (@{amount})"))
                    }
                }
            }
        })

        val log: Logger = client.log
        // The flag picks a loyalty or a plain payment action. Both are typed as
        // TransactionAction<Transaction>, so one requestFor call serves either.
        val action: TransactionAction<Transaction> = if (subjectLoyaltyProvider) object : LoyaltyTransaction {
            override val amount: Amount = DomainUtil.amountOf(100L, client.clientManager.capabilities.defaultCurrency("DKK"))

            override fun onSuccess(request: Request, transaction: Transaction) {
                log("Processed loyalty payment using primed options: %s -> %s: %s", request.options, request, transaction)
            }

            override fun onAmount(request: Request, @ShortLived token: LoyaltyToken, callback: Action.Callback<Amount>) {
                // The final amount subtracts 10 from the 100 amount, giving 90, without building a
                // second Amount first.
                callback.invoke(request, amount - 10L)
            }

            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                log(failure.asFailureException(request), if (request == null) "Could not get request id for loyalty payment: %s" else "Could not process loyalty payment: $request -> %s", failure)
            }
        } else object : PaymentTransaction {
            override val amount: Amount = DomainUtil.amountOf(100L, client.clientManager.capabilities.defaultCurrency("DKK"))

            override fun onSuccess(request: Request, transaction: Transaction) {
                log("Processed payment using primed options: %s -> %s: %s", request.options, request, transaction)
            }

            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                log(failure.asFailureException(request), if (request == null) "Could not get request id for payment: %s" else "Could not process payment: $request -> %s", failure)
            }
        }

        // The request code is 100 for the loyalty action and 200 for the plain payment, matching
        // the flag used to pick the action.
        client.transactionManager.requestFor(action, if (subjectLoyaltyProvider) 100L else 200L) { request ->
            log("Got request id for %s: %s -> %s", if (subjectLoyaltyProvider) "loyalty payment" else "payment", request.id, action)
            log("Request Renbeza app to use request options: %s", request.options)
            request.process()
        }
    }

    /**
     * This is a sample showing how to prime the request options at [ClientOptions] level via
     * [ClientOptions.requestHandler].
     */
    @JvmStatic
    fun clientOptionsUsesRequestHandlerSample(appContext: Context, subjectLoyaltyProvider: Boolean = true, locale: Locale? = null) {
        val integrator: Integrator = ClientSamples.createIntegratorSample()

        val client = Renbeza.clientWithOptionsOrNew(object : ClientOptions(appContext, integrator) {

            override val logOptions: LogOptions = LogOptions(3)

            // requestHandlerOf builds the handler from a lambda that receives the request and its
            // options. The lambda applies the same priming as in
            // clientOptionsImplementsRequestHandlerSample, but without the onRequest and onFinal
            // logging.
            override val requestHandler: RequestHandler = requestHandlerOf { request, options ->
                val supportedLocales = request.capabilities.supportedLocales
                if (locale !in supportedLocales) request.log("Locale is not supported: %s != %s", locale, supportedLocales)
                options.appLocale = locale
                if (options is TransactionRequestOptions) {
                    options.cardHolderLocale = locale
                    options.receipt = Tier.LOCAL
                    if (request.action is LoyaltyTransaction) {
                        TransactionUtil.set(options, 100, textOf("Loyalty payment", "Loyalty payment of @{amountFinal} (@{amount})"))
                    }
                }
            }
        })

        val log: Logger = client.log
        val action: TransactionAction<Transaction> = if (subjectLoyaltyProvider) object : LoyaltyTransaction {
            override val amount: Amount = DomainUtil.amountOf(100L, client.clientManager.capabilities.defaultCurrency("DKK"))

            override fun onSuccess(request: Request, transaction: Transaction) {
                log("Processed loyalty payment using primed options: %s -> %s: %s", request.options, request, transaction)
            }

            override fun onAmount(request: Request, @ShortLived token: LoyaltyToken, callback: Action.Callback<Amount>) {
                callback.invoke(request, amount - 10L)
            }

            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                log(failure.asFailureException(request), if (request == null) "Could not get request id for loyalty payment: %s" else "Could not process loyalty payment: $request -> %s", failure)
            }
        } else object : PaymentTransaction {
            override val amount: Amount = DomainUtil.amountOf(100L, client.clientManager.capabilities.defaultCurrency("DKK"))

            override fun onSuccess(request: Request, transaction: Transaction) {
                log("Processed payment using primed options: %s -> %s: %s", request.options, request, transaction)
            }

            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                log(failure.asFailureException(request), if (request == null) "Could not get request id for payment: %s" else "Could not process payment: $request -> %s", failure)
            }
        }

        // No request code is given here, unlike the 100 or 200 used in
        // clientOptionsImplementsRequestHandlerSample.
        client.transactionManager.requestFor(action) { request ->
            log("Got request id for %s: %s -> %s", if (subjectLoyaltyProvider) "loyalty payment" else "payment", request.id, action)
            log("Request Renbeza app to use request options: %s", request.options)
            request.process()
        }
    }
}
