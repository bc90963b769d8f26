/*
 * A RequestCallback for store results that is also the hook the client calls to configure on a
 * store. invoke checks the request and the acquirer store id, then starts a GetStore lookup whose
 * answer goes to a StoreLookupCallback built around this object. doProcess moves the owner request
 * info forward one chunk at a time.
 */
package app.action

import app.dispatch2.RequestImpl as ActiveRequest
import app.dispatch2.ChunkCursor
import app.dispatch2.ClientFailure
import app.dispatch2.RequestCallback
import app.ipc.RequestInfo
import app.context.ActionContextImpl as SessionImpl
import io.renbeza.client.ChunkedList
import io.renbeza.client.notAvailable
import io.renbeza.client.Request
import io.renbeza.client.Tier
import io.renbeza.client.config.ConfigManager
import io.renbeza.client.config.ConfigureRenbezaOnStoreCallback
import io.renbeza.client.config.GetStore

class StoreLookupCallback2(
    callbackClass: Class<*>,
    statusCode: Int,
    keepResult: Boolean,
    timeoutMillis: Long,
    requestHolder: ActiveRequest,
    chunkCursor: ChunkedList.Chunk?,
    callbackFunction: (RequestCallback<*>, Request, SessionImpl?, Any?, RequestInfo?, ClientFailure?, Boolean) -> Int,
) : RequestCallback<io.renbeza.client.domain.Store>(
    callbackClass,
    statusCode,
    keepResult,
    timeoutMillis,
    requestHolder,
    chunkCursor,
    callbackFunction,
), ConfigureRenbezaOnStoreCallback {

    override fun invoke(request: Request, acquirerStoreId: String?): Boolean {
        val activeRequest = request as? ActiveRequest
        val manager = activeRequest?.manager
        val configManager = manager as? ConfigManager
        // A request that is not an ActiveRequest, or whose manager is not a ConfigManager, fails
        // this callback before any lookup.
        if (configManager == null) {
            return failWithError(request, ClientFailure(code = 310, error = 120, level = 180, message = "!$request"))
        }
        // An id that notAvailable rejects fails locally through sendFailure, which also
        // un-registers this callback.
        if (acquirerStoreId.notAvailable()) {
            return sendFailure(request, 320, "missing acquirer store id: '$acquirerStoreId'", Tier.LOCAL)
        }
        // The lookup keeps the request's code and returns whatever GetStore.Caller.call reports.
        return GetStore.Caller.call(
            configManager,
            acquirerStoreId,
            requestCode = request.requestCode,
            callback = StoreLookupCallback(request, this, acquirerStoreId)
        )
    }

    override fun doProcess(req: RequestInfo, cursor: ChunkCursor): RequestInfo? {
        // withChunk gets 3 while the cursor's chunk lies in 0..5, and 1 otherwise.
        val stepNumber = req.withRange(cursor.withChunk(if (cursor.chunk in 0..5) 3 else 1))

        // The new info is accepted only if it has the owner's id and its chunk is exactly one past
        // the owner's, with a missing owner range counting as 0. For example, an owner at chunk 4
        // accepts 5; any other info throws.
        owner.let { current ->
            if (stepNumber.id == current.id && stepNumber.range?.chunk == (current.range?.chunk ?: 0) + 1) {
                this.owner = stepNumber
                return stepNumber
            }
        }

        throw IllegalArgumentException("$stepNumber !> $owner")
    }
}
