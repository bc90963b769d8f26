/*
 * Defines the callbacks a client delivers about its connection, its capabilities and its disposal,
 * and every method has a default body. By default onConnect forwards to onConnected, so an
 * implementer can override either one. Factory.of builds a handler from lambdas, where the
 * capabilities lambda may be omitted.
 */
package io.renbeza.client

import io.renbeza.client.meta.HandledThread

interface ClientHandler {

    /**
     * Overriding this without calling super means onConnected is never reached for that handler.
     */
    @HandledThread
    fun onConnect(client: Client, capabilities: Capabilities, failure: Failure?) = onConnected(client, capabilities, failure)

    // called when the client's capabilities are updated
    @HandledThread
    fun onCapabilities(client: Client, capabilities: Capabilities) = Unit

    @HandledThread
    fun onConnected(client: Client, capabilities: Capabilities, failure: Failure?) = Unit

    @HandledThread
    fun onDispose(client: Client, requests: List<Request>) = Unit

    companion object Factory {

        @JvmStatic
        @JvmOverloads
        fun of(
            @HandledThread onConnect: (Client, Capabilities, Failure?) -> Unit,
            @HandledThread onCapabilities: ((Client, Capabilities) -> Unit)? = null
        ): ClientHandler = object : ClientHandler {

            // The lambda-backed handler overrides onConnect directly, so its onConnected stays a
            // no-op.
            override fun onConnect(client: Client, capabilities: Capabilities, failure: Failure?) = onConnect(client, capabilities, failure)

            override fun onCapabilities(client: Client, capabilities: Capabilities) {
                if (onCapabilities != null) onCapabilities(client, capabilities)
            }

            // The identity hash gives each instance a distinct label, because no fields exist to
            // print.
            override fun toString() = "ClientHandler[" + System.identityHashCode(this) + "]"

        }

    }

}
