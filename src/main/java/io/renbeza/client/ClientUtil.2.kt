@file:JvmMultifileClass
@file:JvmName("ClientUtil")

package io.renbeza.client

import android.annotation.SuppressLint
import failures.toFailure
import client.internal.ClientSupport
import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.function.Consumer
import java.util.function.Function
import java.util.function.Predicate

/**
 * Lets an outcome be destructured as (result, failure).
 */
inline operator fun <T> Outcome<T>.component1() = result
inline operator fun Outcome<*>.component2() = failure

operator fun RenbezaKeyType.component1() = name
operator fun RenbezaKeyType.component2() = unknown

fun <T> forOutcomeCallback(predicate: Predicate<Outcome<T>>): CallerCallback<T> =
    CallerCallback<T> { result, failure -> predicate.test(Outcome(result, failure)) }

fun <T> forResultCallback(predicate: Predicate<Result<T>>): CallerCallback<T> =
    CallerCallback<T> { result, failure -> predicate.test(Outcome(result, failure).toResult()) }

inline fun <reified T> forOutcomeCallback(crossinline callback: (Outcome<T>) -> Unit): CallerCallback<T> =
    object : CallerCallback<T> {
        override fun invoke(result: T?, failure: Failure?) {
            callback(outcomeOf<T>(result, failure))
        }
    }

inline fun <reified T> forResultCallback(crossinline callback: (Result<T>) -> Unit): CallerCallback<T> =
    forOutcomeCallback<T> { callback(it.toResult()) }

/**
 * A failure completes the future exceptionally with its FailureException; otherwise the result,
 * possibly null, completes it normally.
 */
fun <T> forPromiseCallback(future: CompletableFuture<in T>): CallerCallback<T> =
    CallerCallback<T> { result, failure ->
        if (failure != null) future.completeExceptionally(failure.asFailureException())
        else future.complete(result)
    }

fun <T, R> Outcome<T>.map(function: Function<T, R>): Outcome<R> = Outcome(result?.let { function.apply(it) }, failure)

inline fun <T, reified R> Outcome<T>.map(transform: (T) -> R?): Outcome<R> = outcomeOf<R>(result?.let(transform), failure)

fun <T> outcomeOf(type: Class<out T>, result: T? = null, failure: Failure? = null): Outcome<T> {
    // A result that ClientSupport.isBoxedInstance rejects for type throws ClassCastException
    // instead of producing a mistyped outcome.
    if (!ClientSupport.isBoxedInstance(type, result)) throw ClassCastException("!result <! $type: $result")
    // With no result, the failure may still supply a value of the requested type through get.
    return Outcome(result ?: failure?.get(type), failure)
}

inline fun <reified T> outcomeOf(result: T? = null, failure: Failure? = null): Outcome<T> =
    outcomeOf(T::class.java, result, failure)

fun <T> outcomeOf(type: Class<T>, error: Throwable): Outcome<T> =
    outcomeOf(type, failure = error.toFailure(null, null))

fun outcomeOf(error: Throwable): Outcome<*> = outcomeOf(Any::class.java, error)

@Suppress("UNCHECKED_CAST")
inline fun <T> _outcomeOf(error: Throwable): Outcome<T> =
    outcomeOf(Any::class.java as Class<T>, failure = error.toFailure(null, null))

/**
 * Every Throwable, Errors included, becomes a failure outcome; unlike the reified variant, the
 * result is not type-checked.
 */
fun <T> runForOutcome(callable: Callable<T>): Outcome<T> =
    try {
        Outcome(callable.call(), null)
    } catch (e: Throwable) {
        _outcomeOf(e)
    }

inline fun <reified T> runForOutcome(block: () -> T?): Outcome<T> =
    try {
        outcomeOf<T>(block(), null)
    } catch (e: Throwable) {
        _outcomeOf(e)
    }

/** A successful outcome without a result is reported as [Outcome.NullResult.nullResult]. */
fun <T> Outcome<T>.toResult(): Result<T> {
    val failure = failure
    val result = result
    // A failure wins even if a result is also set; no result and no failure maps to the
    // NullResult.nullResult sentinel, which isSuccessNull detects.
    return when {
        failure != null -> Result.failure(failure.asFailureException())
        result != null -> Result.success(result)
        else -> Result.failure(Outcome.NullResult.nullResult)
    }
}

@JvmName("isSuccessNull")
fun Result<*>.isSuccessNull(): Boolean = exceptionOrNull() == Outcome.NullResult.nullResult

fun String?.available(): Boolean = !notAvailable()

/**
 * Null, blank and the exact text "N/A" all count as not available.
 */
fun String?.notAvailable(): Boolean = this == null || isBlank() || this == "N/A"

/**
 * Available values are returned trimmed.
 */
fun String?.nullIfNotAvailable(): String? = if (notAvailable()) null else this?.trim()

fun <T> String?.ifAvailable(block: (String) -> T): T? = nullIfNotAvailable()?.let(block)

fun String?.ifNotAvailable(block: () -> String?): String? = if (notAvailable()) block() else this?.trim()

@SuppressLint("CheckResult")
fun <T> callPromise(consumer: Consumer<CallerCallback<T>>): CompletionStage<T> {
    var callerRequest: Request? = null
    val promise = CompletableFuture<T>()
    val callback = object : CallerCallback<T>, RequestHandlerOnRequest {
        override fun invoke(result: T?, failure: Failure?) {
            if (failure != null) promise.completeExceptionally(failure.asFailureException())
            else promise.complete(result)
        }

        override fun onRequest(request: Request) {
            // If the promise is already done, the request arriving later is aborted with code -50
            // rather than left running.
            if (promise.isDone) request.abort(-50, "promise completed early")
            else callerRequest = request
        }

        override fun toString() = "CallerCallback[promise: $promise; request: ${callerRequest ?: "?"}]"
    }
    try {
        consumer.accept(callback)
    } catch (t: Throwable) {
        // A throwing consumer fails the promise instead of propagating to the caller of
        // callPromise.
        promise.completeExceptionally(t.toFailure(null, null).asFailureException(null))
    }

    // a failed promise aborts the pending request, if any
    return promise.whenComplete { _, error ->
        if (error != null) {
            callerRequest?.abort(-50, "promise completed unexpectedly")
            // Rethrowing keeps the returned stage failed after the abort.
            throw error
        }
    }
}
