/*
 * Builds Android Handlers that run work on a started thread, an existing handler or looper, or an
 * executor, with a liveness check that the close helper relies on. Managers get a requestFor that
 * hands the action to their dispatcher, and actions are sorted into a local or remote tier.
 */
@file:JvmName("ClientUtil")
@file:JvmMultifileClass

package io.renbeza.client

import client.internal.ClientSupport
import client.internal.Disposable

import app.dispatch2.ExecutorHandler
import app.dispatch2.LooperHandler
import app.dispatch2.RequestDispatcher
import app.dispatch2.TrackedHandler

import android.os.Handler
import android.os.Looper

import io.renbeza.client.config.LaunchRenbeza
import io.renbeza.client.meta.HandledThread

import java.io.Closeable
import java.util.concurrent.Executor

@JvmOverloads
public fun newHandler(name: String? = "renbeza-thread", interruptible: Boolean = true, capacity: Int = 5): Handler = LooperHandler(ClientSupport.startThread(capacity, name), interruptible)

// Without a handler, the main looper is used.
@JvmOverloads
public fun Handler?.newHandler(name: String? = "renbeza-thread", interruptible: Boolean = true, lenient: Boolean = true): Handler {
    return TrackedHandler(name, this ?: Handler(Looper.getMainLooper()), lenient, interruptible, null, null)
}

// Without a looper, the main looper is used.
@JvmOverloads
public fun Looper?.newHandler(name: String? = "renbeza-thread", interruptible: Boolean = true, lenient: Boolean = true): Handler = TrackedHandler(this ?: Looper.getMainLooper(), name, lenient, interruptible)

/**
 * A null executor is passed through as is, unlike the Handler and Looper variants, which fall back
 * to the main looper.
 */
@JvmOverloads
public fun Executor?.newHandler(name: String? = "renbeza-thread", interruptible: Boolean = true, lenient: Boolean = true): Handler = ExecutorHandler(this, name, lenient, interruptible)

/**
 * Disposable handlers report their own disposed flag, other handlers count as alive while their
 * looper's thread runs, and null is never alive.
 */
public inline val Handler?.alive: Boolean get() = if (this == null) false else if (this is Disposable) !disposed else looper.thread.isAlive

@HandledThread
public typealias CallerConsumer = (CallerCallback<Request>) -> Unit

@HandledThread
public typealias RequestConsumer = (Request) -> Unit

// Closes a closeable handler that is still alive; null if the handler cannot be closed.
public fun Handler?.close(): Boolean? = (if (this is Closeable) if (this?.alive ?: false) true.also { (this as Closeable).close() } else false else null)

@JvmOverloads
public fun <A : Action<*>> Manager<A>.requestFor(action: A, requestCode: Long? = null, @HandledThread callback: CallerCallback<Request>): Boolean {
    // The manager must also be a RequestDispatcher, or the cast throws ClassCastException; the
    // third argument is always null here.
    return (this as RequestDispatcher<*>).dispatchOnRequest(action, requestCode, null, callback)
}

/**
 * Actions that must remain in the background, and launching Renbeza, always use the remote tier.
 */
public inline val Action<*>.tier: Tier get() = when (this) {
    is MustRemainInBackground -> Tier.REMOTE
    is LaunchRenbeza -> Tier.REMOTE
    else -> Tier.LOCAL
}
