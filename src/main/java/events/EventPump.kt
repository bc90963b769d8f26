package events

import app.dispatch2.RenbezaClient
import kotlinx.coroutines.channels.Channel

/**
 * The queue of a client's events. Releasing the client marks it closed and closes its channel, so
 * no event is taken after that.
 */
class EventPump(val client: RenbezaClient) {

    @Volatile
    @JvmField
    var closed = false

    @JvmField
    val channel = Channel<Any?>(Channel.UNLIMITED)

    override fun toString() = "EventPump[${if (closed) "closed" else "open"}]"
}
