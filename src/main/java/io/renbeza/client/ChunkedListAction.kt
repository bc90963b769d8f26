package io.renbeza.client

import io.renbeza.client.meta.Compatibility
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.meta.Outcome
import io.renbeza.client.meta.RenbezaApp

import support.toString

@Compatibility(note = "(capped) List<T>", operator = RenbezaApp.LessThan, outcome = Outcome.UNSUPPORTED, version = "1.4.0")
public abstract class ChunkedListAction<T> : Action<List<T>>, RequestHandler {

  /** The items compiled so far, `null` when no result is pending. */
  public var items: ArrayList<@UnsafeVariance T>? = null
  public val size: Int get() = items?.size ?: 0
  private var requestCode: Long? = null
  private var lastChunk: ChunkedList.Chunk? = null

  /** @ignore */      @HandledThread override fun onRequest(request: Request) { requestCode = request.requestCode }
  /** @ignore */      @HandledThread override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) = super<Action>.onFailure(manager, request, failure)
  /** @ignore */      @HandledThread final override fun onSuccess(request: Request, result: List<@UnsafeVariance T>) {
    // Allocated on the first chunk only. Later chunks append to the same list.
    if (items == null) items = ArrayList(result.size)

    // set when a further chunk was declined
    var capped = false

    val complete: Boolean =
      (request as Chunkable).processChunks(result, ChunkCallbackIndexed<T> { item, last, chunk, _ ->
        items?.add(item)
        if (!last) true else {
          lastChunk = chunk
          // Returning false on the final chunk's last item makes processChunks report completion.
          // Returning true lets it request the next chunk, leaving items pending for the next
          // onSuccess.
          if (chunk != null && !chunk.last) {
            // size already counts this chunk's items, which were added just above.
            val accepted = acceptChunk(size, chunk)
            capped = !accepted
            accepted
          } else false
        }
      })

    if (complete) {
      val last = lastChunk
      // Capped if a chunk was declined here or the last chunk itself was capped.
      deliverResult(request, items.asChunked(request, endChunk = last, capped = capped || last?.capped == true))
      // Reset so that a later request starts with a new list and no chunk.
      this.items = null
      this.lastChunk = null
    }
  }

  @HandledThread public abstract fun deliverResult(request: Request, result: ChunkedList<@UnsafeVariance T>)

  /**
   * Called upon the last item of every received [ChunkedList.Chunk] that is not the last chunk.
   *
   * The [status] indicates the number of items compiled thus far.
   *
   * Returns `true` to continue with the next chunk and `false` to stop, as given by [shouldAcceptChunk].
   */
  @HandledThread public open fun acceptChunk(status: Int, chunk: ChunkedList.Chunk?): Boolean =
    shouldAcceptChunk(status, chunk)

  /**
   * Returns `true`. Subclasses may override.
   */
  public open fun shouldAcceptChunk(status: Int, chunk: ChunkedList.Chunk?): Boolean =
    true

  public val chunk: ChunkedList.Chunk? get() = lastChunk
  override fun toString(): String = toString("ChunkedListAction", requestCode, "size: $size")

  public companion object {
    /** What the chunk callback of [onSuccess] does with one item; [capped] is set when a further chunk is declined. */
    @JvmStatic
    public fun <T> addChunkItem(action: ChunkedListAction<T>, capped: kotlin.jvm.internal.Ref.BooleanRef, item: T, last: Boolean, chunk: ChunkedList.Chunk?, index: Int): Boolean {
      action.items?.add(item)
      if (!last) return true
      action.lastChunk = chunk
      if (chunk == null || chunk.last) return false
      val accepted = action.acceptChunk(action.size, chunk)
      capped.element = !accepted
      return accepted
    }
  }
}
