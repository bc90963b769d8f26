@file:JvmName("ClientUtil")
@file:JvmMultifileClass

package io.renbeza.client

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process

import io.renbeza.client.domain.RenbezaTarget
import io.renbeza.client.meta.CallbackStat
import io.renbeza.client.meta.CallbackStats
import io.renbeza.client.meta.Compatibility
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.meta.RenbezaApp

import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.function.Consumer
import java.util.function.Function
import java.util.function.Predicate

@Compatibility(
    version = "1.9.0",
    operator = RenbezaApp.LessThan,
    outcome = io.renbeza.client.meta.Outcome.DEFAULT,
    note = "coerced 6s minimum for any outcome"
)
@Compatibility(
    version = "2.2.4",
    operator = RenbezaApp.LessThan,
    outcome = io.renbeza.client.meta.Outcome.DEFAULT,
    note = "coerced 3s minimum success, 6s for failure"
)
/**
 * For older app versions, the Compatibility notes say a larger minimum is applied instead: 6 s for
 * any outcome, or 3 s success and 6 s failure.
 */
const val MINIMUM_SWITCH_BACK_TIMEOUT = 1000L

const val RENBEZA_KEY_ALGORITHM = "RSA"
const val RENBEZA_KEY_CHARSET = "UTF-8"
const val RENBEZA_KEY_TRANSFORMATION = "RSA/ECB/PKCS1Padding"

const val NOT_AVAILABLE = "N/A"

const val DEFAULT_THREAD_NAME = "renbeza-thread"

/**
 * Inverts id to target, collecting ids that share a target into one list, e.g. {a=T, b=T} gives
 * {T=[a, b]}. An id mapped to null throws IllegalArgumentException.
 */
fun byTargets(targets: Map<String, RenbezaTarget>): Map<RenbezaTarget, List<String>> =
    targets.keys.groupBy { id -> requireNotNull(targets[id]) { "missing target on id <$id>" } }

operator fun <T> Outcome<T>.component1(): T = value

operator fun Outcome<*>.component2(): Failure? = failure

fun <T, R> Outcome<T>.map(map: (T) -> R): Outcome<R> =
    Outcome(map(value), failure)

fun <T, R> Outcome<T>.map(function: Function<T, R>): Outcome<R> =
    map<T, R> { value -> function.apply(value) }

/**
 * type.cast throws ClassCastException for a non-null value of another type; null passes through.
 */
fun <T> outcomeOf(type: Class<out T>, value: T? = null, failure: Failure? = null): Outcome<T> =
    Outcome(type.cast(value), failure)

fun <T> outcomeOf(value: T? = null, failure: Failure? = null): Outcome<T> =
    Outcome(value, failure)

/**
 * type only fixes T for Java callers; the outcome holds no value.
 */
fun <T> outcomeOf(type: Class<T>, error: Throwable): Outcome<T> =
    _outcomeOf(error)

fun outcomeOf(error: Throwable): Outcome<*> =
    _outcomeOf<Any?>(error)

fun <T> _outcomeOf(error: Throwable): Outcome<T> =
    Outcome(null, Failure.of(error))

/**
 * Throwable is caught, Errors included, so every exception from block becomes a failure outcome
 * instead of propagating.
 */
fun <T> runForOutcome(block: () -> T): Outcome<T> =
    try {
        outcomeOf<T>(block(), null)
    } catch (error: Throwable) {
        _outcomeOf(error)
    }

fun <T> runForOutcome(callable: Callable<T>): Outcome<T> =
    runForOutcome<T> { callable.call() }

fun <T> forOutcomeCallback(predicate: (Outcome<T>) -> Unit): CallerCallback<T> =
    CallerCallback { result, failure -> predicate(outcomeOf(result, failure)) }

fun <T> forOutcomeCallback(predicate: Predicate<Outcome<T>>): CallerCallback<T> =
    forOutcomeCallback<T> { outcome -> predicate.test(outcome) }

fun <T> forResultCallback(predicate: (Result<T>) -> Unit): CallerCallback<T> =
    forOutcomeCallback<T> { outcome -> predicate(toResult(outcome)) }

fun <T> forResultCallback(predicate: Predicate<Result<T>>): CallerCallback<T> =
    forResultCallback<T> { result -> predicate.test(result) }

/**
 * A null failure completes with the value, even a null one. Otherwise the failure is wrapped in
 * RenbezaException.
 */
fun <T> forPromiseCallback(promise: CompletableFuture<in T>): CallerCallback<T> =
    forOutcomeCallback<T> { outcome ->
        val failure = outcome.failure
        if (failure == null) promise.complete(outcome.value) else promise.completeExceptionally(RenbezaException(failure))
    }

@SuppressLint("CheckResult")
fun <T> callPromise(consumer: Consumer<CallerCallback<T>>): CompletionStage<T> =
    CompletableFuture<T>().also { consumer.accept(forPromiseCallback(it)) }

fun <T> toResult(outcome: Outcome<T>): Result<T> {
    val failure = outcome.failure
    // Failure wins over any value present in the outcome.
    return if (failure != null) Result.failure(RenbezaException(failure)) else Result.success(outcome.value)
}

/**
 * Only Payment is split by isTest. Any action not listed falls to Experimental.
 */
fun getTier(action: Action<*>): Tier = when (action) {
    is Payment -> if (action.isTest) Tier.Test else Tier.Live
    is PrintMerchantReceipt, is PrintPaymentReceipt -> Tier.Print
    else -> Tier.Experimental
}

fun <T> ifAvailable(name: String?, block: (String) -> T): T? = if (name != null && available(name)) block(name) else null

fun nullIfNotAvailable(name: String?) = if (available(name)) name else null

fun ifNotAvailable(name: String?, block: () -> String): String? = if (notAvailable(name)) block() else name

fun available(value: String?) = !notAvailable(value)

/**
 * null, "", "n/a" and "N/A" all count as not available; " " counts as available.
 */
fun notAvailable(value: String?) = value.isNullOrEmpty() || NOT_AVAILABLE.equals(value, ignoreCase = true)

/**
 * Unit is treated like null so Unit-typed results count as a success without a value.
 */
fun isSuccessNull(value: Any?) = value == null || value == Unit

fun getAlive(handler: Handler) = handler.looper.thread.isAlive

// quits the handler's looper, unless it is the main looper
fun close(handler: Handler): Boolean? =
    handler.looper.takeIf { it != Looper.getMainLooper() }?.let { it.quitSafely(); true }

@JvmOverloads
fun newHandler(name: String = DEFAULT_THREAD_NAME, async: Boolean = false, priority: Int = Process.THREAD_PRIORITY_DEFAULT): Handler =
    newHandler(HandlerThread(name, priority).apply { start() }.looper, name, async)

@JvmOverloads
fun newHandler(looper: Looper, name: String = DEFAULT_THREAD_NAME, async: Boolean = false, daemon: Boolean = false): Handler =
    if (async) Handler.createAsync(looper) else Handler(looper)

@JvmOverloads
fun newHandler(handler: Handler, name: String = DEFAULT_THREAD_NAME, async: Boolean = false, daemon: Boolean = false): Handler =
    newHandler(handler.looper, name, async, daemon)

// runs a looper on a thread of the executor
@JvmOverloads
fun newHandler(executor: Executor, name: String = DEFAULT_THREAD_NAME, async: Boolean = false, daemon: Boolean = false): Handler {
    // Hands the looper created on the executor's thread back to the calling thread.
    val looper = CompletableFuture<Looper>()
    // The task occupies an executor thread for as long as Looper.loop runs.
    executor.execute {
        // Renames the executor's own thread, which keeps the name after the loop ends.
        Thread.currentThread().name = name
        Looper.prepare()
        looper.complete(requireNotNull(Looper.myLooper()))
        Looper.loop()
    }
    // Blocks the caller until the executor starts the task, and waits without limit if it never
    // does.
    return newHandler(looper.get(), name, async, daemon)
}

fun <A> call(holder: Client, action: A, timeout: Long? = null): Boolean where A : Action<*>, A : RequestHandler =
    holder.request(action, timeout) { it.call(action) }

fun requestFor(holder: Client, withAction: Action<*>, timeout: Long? = null, @HandledThread onRequest: RequestHandlerOnRequest): Boolean =
    holder.request(withAction, timeout, onRequest)

@JvmOverloads
fun <A : Action<*>> requestFor(manager: Manager<A>, action: A, timeout: Long? = null, @HandledThread callback: CallerCallback<Request>): Boolean =
    manager.request(action, timeout, callback)

fun clientHandler(options: ClientOptions): ClientHandler = object : ClientHandler {

    @HandledThread
    override fun onConnect(client: Client, capabilities: Capabilities, failure: Failure?) {
        options.connectionsHandler?.onConnect(client, capabilities, failure)
    }

    @HandledThread
    override fun onDispose(client: Client, requests: List<Request>) {
        options.connectionsHandler?.onDispose(client, requests)
        options.requestsHandler?.onDispose(client, requests)
    }

}

fun connectionHandler(options: ClientOptions): ClientHandler =
    options.connectionsHandler ?: clientHandler(options)

fun failureHandler(options: ClientOptions): FailureHandler =
    options.failureHandler

/**
 * A handler that already implements RequestHandler is used as is; anything else forwards to
 * options.requestsHandler.
 */
fun requestHandler(options: ClientOptions, handler: Any? = null): RequestHandler = handler as? RequestHandler ?: object : RequestHandler {

    override fun onRequest(request: Request) {
        options.requestsHandler?.onRequest(request)
    }

    override fun onDispose(client: Client?, requests: MutableList<Request>) {
        options.requestsHandler?.onDispose(client, requests)
    }

}

/**
 * Creates a connection handler that will forward to the provided [onConnect].
 */
@Suppress("FunctionName") fun clientHandlerOf(@HandledThread onConnect: (Client, Capabilities, Failure?) -> Unit) = ClientHandler.of(onConnect)

/**
 * Creates a connection handler that will forward to the provided [onConnect] and [onCapabilities].
 */
@Suppress("FunctionName") fun clientHandlerOf(
    @HandledThread onConnect: (Client, Capabilities, Failure?) -> Unit,
    @HandledThread onCapabilities: (Client, Capabilities) -> Unit
) = ClientHandler.of(onConnect, onCapabilities)

fun connectionHandlerOf(@HandledThread onConnect: (Client, Capabilities, Failure?) -> Unit) = ClientHandler.of(onConnect)

fun fromByteArray(bytes: ByteArray, clear: Boolean = false): IntArray {
    // Masks to 0..255, so byte -1 becomes 255.
    val ints = IntArray(bytes.size) { bytes[it].toInt() and 0xff }
    // Clearing happens after the copy, so the result keeps the values while the source is wiped.
    if (clear) bytes.fill(0)
    return ints
}

fun fromCharArray(chars: CharArray, clear: Boolean = false): IntArray {
    val ints = IntArray(chars.size) { chars[it].code }
    if (clear) chars.fill('\u0000')
    return ints
}

// every two hex digits make one value
fun fromHexArray(chars: CharArray, clear: Boolean = false): IntArray {
    // Each pair gives high nibble, then low nibble, e.g. '1','f' gives 31. With an odd length, the
    // last char is ignored.
    val ints = IntArray(chars.size / 2) { (Character.digit(chars[it * 2], 16) shl 4) or Character.digit(chars[it * 2 + 1], 16) }
    if (clear) chars.fill('\u0000')
    return ints
}

operator fun Privilege.component1(): String = key
operator fun Privilege.component2(): Boolean = optional

operator fun RenbezaKeyType.component1(): String = code
operator fun RenbezaKeyType.component2(): Boolean = required

operator fun Processed.component1(): String = device
operator fun Processed.component2(): Long? = duration
operator fun Processed.component3(): RequestState = state
operator fun Processed.component4(): Class<out Action<*>> = actionType
operator fun Processed.component5(): CallbackStats = onConnect
operator fun Processed.component6(): CallbackStats = onCapabilities
operator fun Processed.component7(): CallbackStats = onRequest
operator fun Processed.component8(): Boolean = timeout

operator fun Processed.get(callback: String): CallbackStats = stats(callback)

operator fun Processed.get(index: Int): List<CallbackStat> = stats(index)

@JvmOverloads
fun Requests.processed(intent: Intent, timeout: Long = 0L, unit: TimeUnit = TimeUnit.MILLISECONDS): Processed =
    Processed(this, intent, unit.toMillis(timeout))

fun Requests.processed(request: Request): Processed =
    Processed(this, request)
