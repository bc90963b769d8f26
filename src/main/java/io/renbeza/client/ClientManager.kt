/*
 * Describes a managed client that combines the Requests and LogProvider contracts with its
 * connection state, timing queries, connect and disconnect, and disposal. Both convenience connect
 * overloads end in the abstract connect(CallerCallback), each time passing a callback that ignores
 * the capabilities argument. Many state values are nullable, and the interface does not say when
 * they are absent.
 */
package io.renbeza.client

import android.app.Activity

import io.renbeza.client.domain.RenbezaTarget
import io.renbeza.client.meta.HandledThread

import java.util.concurrent.TimeUnit
import java.util.function.Consumer

interface ClientManager : Requests, LogProvider {

    val descriptor: Descriptor

    val capabilities: Capabilities?
    val minAppVersion: String
    val mustRemainInBackground: Boolean

    val resumed: Boolean
    val resumedActivity: Activity?

    val configured: Boolean?

    /** Whether the client is connected.  */
    val connected: Boolean

    /** Whether the client is authenticated.  */
    val authenticated: Boolean?

    val dispatchingCallback: Int?

    val quarantinedUntil: Long?

    fun connect(@HandledThread callback: CallerCallback<Capabilities>?)

    /**
     * This is the same Client type that withOptions returns.
     */
    val client: Client?

    fun connect(@HandledThread callback: (Failure?) -> Unit) =
        connect(CallerCallback<Capabilities> { _, failure -> callback(failure) })

    /**
     * This is the Java-friendly overload. It wraps the Consumer in the lambda overload above,
     * which then wraps it in a CallerCallback, so the call reaches the abstract connect after two
     * steps.
     */
    fun connect(@HandledThread consumer: Consumer<Failure?>) =
        connect { failure: Failure? -> consumer.accept(failure) }

    /**
     * The unit defaults to milliseconds, and the declared type allows a null result.
     */
    fun sinceLastUpdate(unit: TimeUnit = TimeUnit.MILLISECONDS): Long?

    /** Disconnects the client.  */
    fun disconnect(reason: String?)

    /** Disposes this client.  */
    fun dispose(): MutableList<Request>

    /**
     * This is the state that dispose() switches on. It is independent of connected.
     */
    val disposed: Boolean

    /**
     * Same unit default as sinceLastUpdate.
     */
    fun timeSkew(unit: TimeUnit = TimeUnit.MILLISECONDS): Long?

    fun targets(@HandledThread callback: CallerCallback<Map<String, RenbezaTarget>>)

    /**
     * This returns a Client, not a ClientManager.
     */
    fun withOptions(options: ClientOptions): Client

    companion object {

        /** What the callback made by `connect((Failure?) -> Unit)` does: only the failure is passed. */
        @JvmStatic
        fun dispatchFailure(callback: (Failure?) -> Unit, capabilities: Capabilities?, failure: Failure?) = callback(failure)

    }

}
