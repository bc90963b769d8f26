@file:JvmName("ChunkedUtil")

package io.renbeza.client

import app.dispatch2.ChunkProcessor
import app.dispatch2.FailureImpl
import app.dispatch2.ReadOnlyOutputList
import app.dispatch2.RequestImpl

import app.ipc.ChunkRange

/** @see [processChunks] */
public fun <T : Any> Action.ChunkableCallback<T>.processChunks(list: List<T>?, callback: ChunkCallback<T>): Boolean =
  processChunks(list, ChunkCallbackIndexed<T> { item, last, chunk, _ -> callback.invoke(item, last, chunk) })

/** @see [processChunks] */
public fun <T : Any> Action.ChunkableCallback<T>.processChunks(list: List<T>?, indexed: ChunkCallbackIndexed<T>): Boolean =
  processChunks(list, list.chunk(), indexed)

/** @see [processChunks] */
public fun <T> Chunkable.processChunks(list: List<T>?, callback: ChunkCallback<T>): Boolean =
  processChunks(list, list.chunk(), ChunkCallbackIndexed<T> { item, last, chunk, _ -> callback.invoke(item, last, chunk) })

/** @see [processChunks] */
public fun <T> Chunkable.processChunks(list: List<T>?, indexed: ChunkCallbackIndexed<T>): Boolean =
  processChunks(list, list.chunk(), indexed)

/** @see [processChunks] */
public fun <T> Chunkable.processChunks(list: List<T>?, chunk: ChunkedList.Chunk?, callback: ChunkCallback<T>): Boolean =
  processChunks(list, chunk, ChunkCallbackIndexed<T> { item, last, _, _ -> callback.invoke(item, last, chunk) })

/**
 * Delivers each element of [list], in order, to [indexed] with its index offset by the start of [chunk].
 *
 * Returns `false` only if all elements were delivered and the next chunk was requested via [Chunkable.processChunk],
 * otherwise `true`, also when [indexed] returns `false` to stop.
 */
public fun <T> Chunkable.processChunks(list: List<T>?, chunk: ChunkedList.Chunk?, indexed: ChunkCallbackIndexed<T>): Boolean {
  // A null list delivers nothing and counts as complete.
  if (list != null) {
    // For an empty list last is -1 and the loop delivers nothing, yet a further chunk may still be
    // requested.
    val last = list.size - 1
    val start = chunk?.start ?: 0

    for (i in 0..last) {
      // The index is absolute: with a chunk starting at 100, the fourth item gets index 103.
      if (!indexed.invoke(list[i], i == last, chunk, i + start))
        return true
    }

    // The next chunk is requested only after every item was delivered. Returning false tells the
    // caller that more items follow in a later call.
    if (chunk != null && !chunk.last && processChunk(chunk))
      return false
  }

  return true
}

/** @see [processChunks] */
public fun <T> Request.processChunks(list: List<T>?, callback: ChunkCallback<T>): Boolean =
  processChunks(list, ChunkCallbackIndexed<T> { item, last, chunk, _ -> callback.invoke(item, last, chunk) })

/** @see [processChunks] */
public fun <T> Request.processChunks(list: List<T>?, indexed: ChunkCallbackIndexed<T>): Boolean =
  processChunks(list, list.chunk(), indexed)

/**
 * Wraps the given [list] as a [ChunkedList] of [this], failing if [this] has no chunk or the list exceeds its limit.
 */
public fun <T> Chunkable.asChunked(list: List<T>): ChunkedList<T> {
  // An existing ReadOnlyOutputList is returned as is, without the limit check.
  if (list is ReadOnlyOutputList)
    return list as ChunkedList<T>

  val processor = this as ChunkProcessor
  val info = processor.requestContext
  val range = info.range
    ?: throw FailureImpl(null, null, null, 320, 1220, 0, null, "!$this", null).asFailureException(this as? RequestImpl)

  val limit = range.limit
  // A list of 120 items with a limit of 100 fails with the message 120 > 100.
  if (list.size > limit)
    throw FailureImpl(null, null, null, 320, 1230, 0, null, "${list.size} > $limit", null).asFailureException(this as? RequestImpl)

  return ReadOnlyOutputList(info, processor.requestCode, list) as ChunkedList<T>
}

/**
 * Produces a new [ChunkedList] of [chunkable] from [this] items, starting at the start of [startChunk] and
 * ranging as [endChunk], which defaults to the chunk of [chunkable].
 */
public fun <T> Collection<T>?.asChunked(chunkable: Chunkable, startChunk: ChunkedList.Chunk? = null, endChunk: ChunkedList.Chunk? = null, capped: Boolean = false): ChunkedList<T> {
  val processor = chunkable as ChunkProcessor
  val last = endChunk ?: processor.requestContext.range as? ChunkedList.Chunk
  val start = startChunk?.start ?: 0

  // Without an end chunk the range ends at size plus start, so 50 items from start 0 end at 50,
  // and the range counts as the last chunk.
  val range = ChunkRange(
    last?.chunk ?: 0,
    start,
    last?.end ?: ((this?.size ?: 0) + start),
    last?.capped == true || capped,
    last == null || last.last,
    0,
    true
  )

  // A List is used as is, another collection is copied, and null becomes an empty list.
  return ReadOnlyOutputList(
    processor.requestContext.withRange(range),
    processor.requestCode,
    this as? List<T> ?: this?.toList() ?: emptyList<T>()
  ) as ChunkedList<T>
}

public fun Any?.chunked(): Boolean =
  chunk() != null || (this as? Chunkable)?.chunked == true

public fun Any?.chunk(): ChunkedList.Chunk? =
  when (this) {
    is ChunkedList.Chunk    -> this
    is ChunkedList<*>       -> chunk
    is ChunkedListAction<*> -> chunk
    else                    -> null
  }

/** What the [ChunkCallbackIndexed] made from a [ChunkCallback] does: the index is dropped. */
public fun <T> invokeChunkCallback(callback: ChunkCallback<T>, item: T, last: Boolean, chunk: ChunkedList.Chunk?, index: Int): Boolean =
  callback.invoke(item, last, chunk)

/** As [invokeChunkCallback], for the callback made for a given chunk. */
public fun <T> invokeChunkCallbackAt(callback: ChunkCallback<T>, item: T, last: Boolean, chunk: ChunkedList.Chunk?, index: Int): Boolean =
  invokeChunkCallback(callback, item, last, chunk, index)

/** As [invokeChunkCallback], for the callback made for a [Request]. */
public fun <T> invokeChunkCallbackAlt(callback: ChunkCallback<T>, item: T, last: Boolean, chunk: ChunkedList.Chunk?, index: Int): Boolean =
  invokeChunkCallback(callback, item, last, chunk, index)
