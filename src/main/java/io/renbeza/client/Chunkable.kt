package io.renbeza.client

/**
 * Something that can ask the Renbeza app for the next chunk of a chunked result.
 */
interface Chunkable {

    /** Whether the result comes in chunks. */
    val chunked: Boolean

    /** When a chunk was last asked for; negative after a failed attempt, null before any. */
    val processChunkAttempted: Long?

    /** Asks for the chunk after [chunk]; false if it cannot be asked for. */
    fun processChunk(chunk: ChunkedList.Chunk): Boolean

}
