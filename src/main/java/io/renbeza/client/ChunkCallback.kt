package io.renbeza.client

/**
 * Receives the items of a chunk one by one; [last] marks the chunk's last item. Returning false
 * stops the delivery.
 */
fun interface ChunkCallback<T> {

    fun invoke(item: T, last: Boolean, chunk: ChunkedList.Chunk?): Boolean

}
