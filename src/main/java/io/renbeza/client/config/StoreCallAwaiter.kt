/*
 * Runs a suspend function on an inner request with a list of items and reports the outcome through
 * a callback for the outer request. A thrown exception becomes a failure, and a Store result is
 * sent as the response. With no result, the next chunk of previous is handed to the callback, and
 * if there is no chunk or it is the last one, the outer request is aborted.
 */
package io.renbeza.client.config

import factory.ClientFactory

import app.dispatch2.RequestCallback

import io.renbeza.client.Request
import io.renbeza.client.chunk
import io.renbeza.client.domain.Store
import io.renbeza.client.outcomeOf

internal class StoreCallAwaiter(
    private val callback: RequestCallback<Store>,
    private val request: Request,
    private val previous: Any?,
    private val function: suspend (Request, List<Any>) -> Any?,
    private val innerRequest: Request,
    private val items: List<Any>
) {
    suspend fun run() {
        // Any Throwable, cancellation included, is caught here and turned into a failure instead
        // of being rethrown.
        val outcome = try {
            val any = function.invoke(innerRequest, items)
            outcomeOf(Store::class.java, any, null)
        } catch (t: Throwable) {
            outcomeOf(Any::class.java, null, ClientFactory.toFailure(t, null, null))
        }

        if (outcome.failure != null) {
            callback.failWithError(request, outcome.failure)
        } else {

            // Without a result, the next chunk of the previous value is processed instead, if any.
            @Suppress("KotlinConstantConditions")
            if (outcome.result != null) {
                callback.respond(request, outcome.result as Store, null)
            } else {
                val res = previous?.chunk()
                // A chunk marked last is not processed; it ends the request just as a missing
                // chunk does.
                if (res != null && !res.last) {
                    callback.processChunk(res)
                } else {
                    request.abort(-5, "no more chunks")
                }
            }
        }
    }
}
