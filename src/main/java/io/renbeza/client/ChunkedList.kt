package io.renbeza.client

/**
 * A list result that the Renbeza app delivers in chunks; [chunk] tells which part this is.
 */
interface ChunkedList<out T> : List<T>, Output {

    val chunk: Chunk

    val requestCode: Long?

    val requestId: String

    /**
     * A range of a chunked list: items [start] until [end] of chunk number [chunk]. A [capped] chunk
     * is the last one, cut short.
     */
    interface Chunk : Comparable<Chunk> {

        val chunk: Int

        val start: Int

        val end: Int

        val capped: Boolean

        val last: Boolean

    }

}
