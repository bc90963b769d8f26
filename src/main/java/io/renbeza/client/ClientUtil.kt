/*
 * Top-level helpers compiled into the Java class ClientUtil, which is shared with other files
 * through JvmMultifileClass. They hold constants, destructuring operators, adapters that turn
 * Predicates, lambdas and futures into CallerCallbacks, Outcome construction and conversion to
 * Result, "N/A" string checks, and callPromise, which bridges a callback call into a
 * CompletionStage. Every outcomeOf overload ends in the Class-based version, which checks the
 * result against the type and otherwise takes the value from the failure.
 */
@file:JvmName("ClientUtil")
@file:JvmMultifileClass

package io.renbeza.client

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process

import client.internal.ClientSupport
import factory.ClientFactory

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
const val MINIMUM_SWITCH_BACK_TIMEOUT = 1000L

const val RENBEZA_KEY_ALGORITHM = "RSA"
const val RENBEZA_KEY_CHARSET = "UTF-8"
/**
 * In JCA naming this means RSA with ECB mode and PKCS#1 v1.5 padding.
 */
const val RENBEZA_KEY_TRANSFORMATION = "RSA/ECB/PKCS1Padding"

/**
 * This is the text that notAvailable() treats as absent.
 */
const val NOT_AVAILABLE = "N/A"

const val DEFAULT_THREAD_NAME = "renbeza-thread"

/**
 * Inverts the id-to-target map so that each target gets the ids pointing at it, in key iteration
 * order. For example, {a→T1, b→T1, c→T2} becomes {T1: [a, b], T2: [c]}. A null value, possible
 * only from a Java caller, throws IllegalArgumentException.
 */
fun byTargets(targets: Map<String, RenbezaTarget>): Map<RenbezaTarget, List<String>> =
    targets.keys.groupBy { id -> requireNotNull(targets[id]) { "missing target on id <$id>" } }

/**
 * Allows val (name, unknown) = privilege.
 */
operator fun Privilege.component1(): String = name
operator fun Privilege.component2(): Boolean = unknown

/**
 * Allows val (result, failure) = outcome.
 */
inline operator fun <T> Outcome<T>.component1() = result
inline operator fun Outcome<*>.component2() = failure

operator fun RenbezaKeyType.component1() = name
operator fun RenbezaKeyType.component2() = unknown

/**
 * The Boolean the predicate returns is discarded.
 */
fun <T> forOutcomeCallback(predicate: Predicate<Outcome<T>>): CallerCallback<T> =
    CallerCallback<T> { result, failure -> predicate.test(Outcome(result, failure)) }

fun <T> forResultCallback(predicate: Predicate<Result<T>>): CallerCallback<T> =
    CallerCallback<T> { result, failure -> predicate.test(Outcome<T>(result, failure).toResult()) }

/**
 * The reified form goes through outcomeOf, so a result that fails the type check throws
 * ClassCastException inside the callback.
 */
inline fun <reified T> forOutcomeCallback(crossinline callback: (Outcome<T>) -> Unit): CallerCallback<T> =
    object : CallerCallback<T> {
        override fun invoke(result: T?, failure: Failure?) {
            callback(outcomeOf<T>(result, failure))
        }
    }

inline fun <reified T> forResultCallback(crossinline callback: (Result<T>) -> Unit): CallerCallback<T> =
    forOutcomeCallback<T> { callback(it.toResult()) }

/**
 * A null result with no failure completes the future normally with null.
 */
fun <T> forPromiseCallback(future: CompletableFuture<in T>): CallerCallback<T> =
    CallerCallback<T> { result, failure ->
        if (failure != null) future.completeExceptionally(failure.asFailureException())
        else future.complete(result)
    }

/**
 * The transform runs only on a non-null result, and the failure is carried over unchanged. For
 * example, Outcome(2, null).map { it * 3 } gives Outcome(6, null).
 */
fun <T, R> Outcome<T>.map(function: Function<T, R>): Outcome<R> = Outcome(result?.let { function.apply(it) }, failure)

inline fun <T, reified R> Outcome<T>.map(transform: (T) -> R?): Outcome<R> = outcomeOf<R>(result?.let(transform), failure)

fun <T> outcomeOf(type: Class<out T>, result: T? = null, failure: Failure? = null): Outcome<T> {
    // The check is whatever ClientSupport.isBoxedInstance decides for this type and result pair.
    if (!ClientSupport.isBoxedInstance(type, result)) throw ClassCastException("!result <! $type: $result")
    // When the result is null, the value comes from failure.get(type). If there is no failure
    // either, the result stays null.
    return Outcome(result ?: failure?.get(type), failure)
}

inline fun <reified T> outcomeOf(result: T? = null, failure: Failure? = null): Outcome<T> =
    outcomeOf(T::class.java, result, failure)

/**
 * The error is turned into a Failure with both context arguments null.
 */
fun <T> outcomeOf(type: Class<T>, error: Throwable): Outcome<T> =
    outcomeOf(type, failure = ClientFactory.toFailure(error, null, null))

fun outcomeOf(error: Throwable): Outcome<*> = outcomeOf(Any::class.java, error)

/**
 * Uses Any's class so a caller can get an Outcome<T> without a Class<T>. The cast is unchecked, so
 * T is never verified.
 */
@Suppress("UNCHECKED_CAST")
inline fun <T> _outcomeOf(error: Throwable): Outcome<T> =
    outcomeOf(Any::class.java as Class<T>, failure = ClientFactory.toFailure(error, null, null))

/**
 * Catches every Throwable, Errors included. This form builds the Outcome directly, with no type
 * check.
 */
fun <T> runForOutcome(callable: Callable<T>): Outcome<T> =
    try {
        Outcome(callable.call(), null)
    } catch (e: Throwable) {
        _outcomeOf(e)
    }

inline fun <reified T> runForOutcome(block: () -> T?): Outcome<T> =
    try {
        // A ClassCastException from outcomeOf is raised inside the try, so it also turns into a
        // failed outcome.
        outcomeOf<T>(block(), null)
    } catch (e: Throwable) {
        _outcomeOf(e)
    }

/** A successful outcome without a result is reported as [Outcome.NullResult.nullResult]. */
fun <T> Outcome<T>.toResult(): Result<T> {
    // Local copies let the null checks smart-cast. A failure wins over a result, even when both
    // are present.
    val failure = failure
    val result = result
    return when {
        failure != null -> Result.failure(failure.asFailureException())
        result != null -> Result.success(result)
        else -> Result.failure(Outcome.noResultException)
    }
}

/**
 * Compares against the shared noResultException, so it is true for the empty-success case of
 * toResult.
 */
@get:JvmName("isSuccessNull")
val Result<*>.isSuccessNull: Boolean get() = exceptionOrNull() == Outcome.noResultException

fun String?.available(): Boolean = !notAvailable()

/**
 * The comparison is exact, so a padded " N/A " is not blank and counts as available.
 */
fun String?.notAvailable(): Boolean = this == null || isBlank() || this == "N/A"

fun String?.nullIfNotAvailable(): String? = if (notAvailable()) null else this?.trim()

fun <T> String?.ifAvailable(block: (String) -> T): T? = nullIfNotAvailable()?.let(block)

/**
 * A value returned by the block is passed back untrimmed.
 */
fun String?.ifNotAvailable(block: () -> String?): String? = if (notAvailable()) block() else this?.trim()

@SuppressLint("CheckResult")
fun <T> callPromise(consumer: Consumer<CallerCallback<T>>): CompletionStage<T> {
    // Holds the request reported through onRequest, so a later failure can abort it.
    var callerRequest: Request? = null
    val promise = CompletableFuture<T>()
    val callback = object : CallerCallback<T>, RequestHandlerOnRequest {
        override fun invoke(result: T?, failure: Failure?) {
            if (failure != null) promise.completeExceptionally(failure.asFailureException())
            else promise.complete(result)
        }

        override fun onRequest(request: Request) {
            // The promise may already be done, for example when the callback ran synchronously or
            // the consumer threw. In that case a request reported afterwards is aborted at once.
            if (promise.isDone) request.abort(-50, "promise completed early")
            else callerRequest = request
        }

        override fun toString() = "CallerCallback[promise: $promise; request: ${callerRequest ?: "?"}]"
    }
    try {
        consumer.accept(callback)
    } catch (t: Throwable) {
        // If the callback already completed the promise, this has no effect.
        promise.completeExceptionally(ClientFactory.toFailure(t, null, null).asFailureException(null))
    }

    // a failed promise aborts the pending request, if any
    return promise.whenComplete { _, error ->
        if (error != null) {
            // This stays null if no request was reported before completion. It uses the same abort
            // code as the early-completion case.
            callerRequest?.abort(-50, "promise completed unexpectedly")
            throw error
        }
    }
}

/** What a [forOutcomeCallback] callback does with the predicate. */
fun <T> testOutcome(predicate: Predicate<Outcome<T>>, result: T?, failure: Failure?) {
    // The predicate's Boolean is ignored, just as in forOutcomeCallback.
    predicate.test(Outcome(result, failure))
}

/** What a [forResultCallback] callback does with the predicate. */
fun <T> testResult(predicate: Predicate<Result<T>>, result: T?, failure: Failure?) {
    predicate.test(Outcome<T>(result, failure).toResult())
}

/** What a [forPromiseCallback] callback does with the future. */
fun <T> completeFuture(future: CompletableFuture<in T>, result: T?, failure: Failure?) {
    // A null result with no failure completes the future with null.
    if (failure != null) future.completeExceptionally(failure.asFailureException())
    else future.complete(result)
}
