package io.renbeza.client

/**
 * As [ChunkCallback], with the item's index in the whole list.
 */
fun interface ChunkCallbackIndexed<T> {

    fun invoke(item: T, last: Boolean, chunk: ChunkedList.Chunk?, index: Int): Boolean

}
