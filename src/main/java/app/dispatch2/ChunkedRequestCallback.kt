/*
 * Gathers list results that arrive in chunks into one list and hands the whole list to the
 * superclass onSuccess once processChunks on the request returns true. The results list lives
 * across onChunk calls, so chunks of one request keep appending to it until clear resets it. Each
 * item's callback can stop processing early: once the list reaches capacity while the callback is
 * not alive, it returns false. The final list carries the last chunk and whether collection was
 * capped.
 */
package app.dispatch2

import io.renbeza.client.ChunkCallbackIndexed
import io.renbeza.client.Chunkable
import io.renbeza.client.asChunked
import io.renbeza.client.chunk
import io.renbeza.client.processChunks
import io.renbeza.client.Request

// Collects chunked results; collection is capped once the capacity is reached and the callback is no longer alive.
internal abstract class ChunkedRequestCallback<T : Any>(val capacity: Int = Int.MAX_VALUE) : SuspendAction<List<T>>() {

    private var results: ArrayList<Any?>? = null

    @Suppress("unchecked_cast")
    override fun onSuccess(request: Request, result: List<T>) = onChunk(request, result as List<Any?>)

    fun onChunk(request: Request, result: List<Any?>) {
        // The list is created on the first chunk, sized to that chunk, and reused by later chunks.
        if (results == null) results = ArrayList(result.size)
        var capped = false
        if ((request as Chunkable).processChunks(result, ChunkCallbackIndexed<Any?> { item, _, _, _ ->
                results?.add(item)
                // Example with capacity 2 and alive false: the second item makes size 2, so capped
                // is true and returning false stops processing of the remaining items.
                capped = (results?.size ?: 0) >= capacity && !alive
                !capped
            })) {
            val lastChunk = result.chunk()
            super.onSuccess(request, results.asChunked(request, endChunk = lastChunk, capped = capped || lastChunk?.capped ?: false) as List<T>)
        }
    }

    final override fun clear() {
        super.clear()
        // Dropping the list makes the next onChunk start a new collection.
        results = null
    }

    companion object {
        /** onChunk's chunk callback as a function (ChunkCallbackDispatcher kind 0). */
        @JvmStatic
        fun addItem(callback: ChunkedRequestCallback<*>, capped: kotlin.jvm.internal.Ref.BooleanRef, item: Any?, last: Boolean, chunk: io.renbeza.client.ChunkedList.Chunk?, index: Int): Boolean {
            callback.results?.add(item)
            capped.element = (callback.results?.size ?: 0) >= callback.capacity && !callback.alive
            return !capped.element
        }
    }
}
