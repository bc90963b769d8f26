package io.renbeza.client

import android.content.Context
import android.os.Handler

import factory.ClientFactory as ClientHolder

import app.dispatch2.CoroutineHandler

import io.renbeza.client.meta.HandledThread

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine

import kotlinx.coroutines.Job
import kotlinx.coroutines.AbstractCoroutine
import kotlinx.coroutines.CoroutineDispatcher

/**
 * Default coroutine thread name.
 */
const val DEFAULT_COROUTINE_THREAD_NAME = "renbeza-coroutine-thread"

/**
 * Return `true` if the client is authenticated.
 *
 * @see readiness
 */
suspend inline fun Client.authenticated(): Boolean = clientManager.authenticated()

/**
 * Connect this client, returning an outcome with the resulting [Capabilities] or failure.
 */
suspend inline fun Client.connect(): Outcome<Capabilities> = clientManager.connect()

/**
 * Delegates using the scope's coroutineContext, with the same defaults as the CoroutineContext
 * overload.
 */
inline fun CoroutineScope.newHandler(
    dispatcher: CoroutineDispatcher,
    threadName: String = DEFAULT_COROUTINE_THREAD_NAME,
    isAsynchronous: Boolean = true,
): Handler = newHandler(this.coroutineContext, dispatcher, threadName, isAsynchronous)

/**
 * Resolves the [readiness][Readiness] of this client.
 *
 * @return an outcome with the [Readiness] on success, or the failure
 */
suspend inline fun Client.readiness(): Outcome<Readiness> = clientManager.readiness()

/**
 * Returns `true` if the client is ready for use.
 *
 * @see readiness
 */
suspend fun Client.ready(): Boolean = clientManager.ready()

/**
 * Returns the targets that are accessible to this client.
 *
 * @return an outcome with the targets on success, or the failure
 */
suspend inline fun Client.targets(): Outcome<Map<*, *>> = clientManager.targets()

/**
 * Returns false when readiness fails and the result is null, and also when authenticated is false.
 */
suspend fun ClientManager.authenticated(): Boolean = readiness().result?.authenticated == true

/**
 * Each callback bridge resumes only while the continuation is active. A callback arriving after
 * cancellation is dropped, and the empty onCancellation lambda does nothing.
 */
suspend inline fun ClientManager.connect(): Outcome<Capabilities> = suspendCancellableCoroutine { cont ->
    connect { capabilities: Capabilities?, failure: Failure? ->
        val o = outcomeOf(Capabilities::class.java, capabilities, failure)
        if (cont.isActive) cont.resume(o) { }
    }
}

fun newHandler(
    context: CoroutineContext,
    dispatcher: CoroutineDispatcher,
    threadName: String = DEFAULT_COROUTINE_THREAD_NAME,
    isAsynchronous: Boolean = true,
): Handler {
    // Context and dispatcher are assigned after construction, so both are set before the handler
    // is returned.
    val handler = CoroutineHandler(threadName, isAsynchronous)
    handler.context = context
    handler.dispatcher = dispatcher
    return handler
}

/**
 * Resolves the readiness of this client manager.
 *
 * @return an outcome with the [Readiness] on success, or the failure
 */
suspend fun ClientManager.readiness(): Outcome<Readiness> = suspendCancellableCoroutine { cont ->
    readiness(CallerCallback { readiness: Readiness?, failure: Failure? ->
        val o = outcomeOf(Readiness::class.java, readiness, failure)
        if (cont.isActive) cont.resume(o) { }
    })
}

/**
 * Returns `true` if the client is ready for use.
 *
 * @see readiness
 */
suspend fun ClientManager.ready(): Boolean = readiness().result?.ready == true

suspend fun ClientManager.targets(): Outcome<Map<*, *>> = suspendCancellableCoroutine { cont ->
    targets { targets, failure ->
        val outcome = outcomeOf(Map::class.java, targets, failure)
        if (cont.isActive) cont.resume(outcome) { }
    }
}

/**
 * Cancels with an [AbortException] while still active; returns whether it was aborted.
 */
@OptIn(kotlinx.coroutines.InternalCoroutinesApi::class) inline fun Job.abort(code: Int, reason: String? = null): Boolean {
    // Precondition: the receiver must also be an AbstractCoroutine, or the cast throws ClassCastException.
    return if (isActive) {
        (this as AbstractCoroutine<*>).cancelCoroutine(AbortException(code, reason))
        true
    } else {
        false
    }
}

/**
 * Every Throwable, including CancellationException, becomes a failed Outcome typed Any instead of
 * propagating.
 */
suspend inline fun <reified T> callCatching(block: suspend () -> T): Outcome<*> {
    val outcome: Outcome<*>
    try {
        val result = block.invoke()
        outcome = outcomeOf(T::class.java, result, null)
    } catch (throwable: Throwable) {
        return outcomeOf(Any::class.java, null, ClientHolder.toFailure(throwable, null, null))
    }
    return outcome
}

/**
 * Suspends until Renbeza.clientForTarget reports either a client or a failure.
 */
suspend fun Renbeza.clientForTarget(context: Context, @HandledThread onTargets: RenbezaOnTargets?): Outcome<Client> {
    return suspendCancellableCoroutine { cont ->
        Renbeza.clientForTarget(context, onTargets, CallerCallback { client: Client?, failure: Failure? ->
            val outcome1 = outcomeOf(Client::class.java, client, failure)
            if (cont.isActive) cont.resume(outcome1) { }
        })
    }
}

/**
 * requestId defaults to null and is passed through unchanged.
 */
suspend fun <A : Action<*>> Manager<A>.requestFor(action: A, requestId: Long? = null): Outcome<Request> = suspendCancellableCoroutine { cont ->
    requestFor(action, requestId, CallerCallback { request: Request?, failure: Failure? ->
        val outcome = outcomeOf(Request::class.java, request, failure)
        if (cont.isActive) cont.resume(outcome) { }
    })
}

/**
 * Runs [block] with a callback that resumes with the outcome of type [T], while still active.
 */
suspend inline fun <R, reified T> R.toOutcome(crossinline block: R.(CallerCallback<T>) -> Unit): Outcome<T> =
    suspendCancellableCoroutine { cont ->
        block(CallerCallback { result: T?, failure: Failure? ->
            val outcome = outcomeOf(T::class.java, result, failure)
            // block runs with the receiver as this. The reified T sets the outcome's result class.
            if (cont.isActive) cont.resume(outcome) { }
        })
    }
