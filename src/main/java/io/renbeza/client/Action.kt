/*
 * Declares the contract for an action that receives a typed success value on the handled thread
 * and inherits failure handling, plus nested callback types that accept, invoke or abort a request
 * with a response code and expiry.
 */
package io.renbeza.client

import io.renbeza.client.meta.HandledThread

interface Action<R : Any> : FailureHandler {

    @HandledThread
    fun onSuccess(request: Request, value: R)
    
    interface Callback<T : Any> {

        fun responseTo(): Int

        fun accept(request: Request, value: T): Boolean

        operator fun invoke(request: Request, value: T): Boolean

        fun abort(request: Request, code: Int, message: String? = null): Boolean

        fun expires(): Long

    }

    interface ChunkableCallback<T : Any> : Callback<T>, Chunkable {
        override fun processChunk(chunk: ChunkedList.Chunk): Boolean
    }

    interface AwaitingCallbackMethod : CallbackMethod

    interface Caller

}
