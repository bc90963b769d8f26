/*
 * A base callback that a request hands to the client to receive a result, chunk progress or a
 * failure, all of which go through respond. Under a lock, respond checks whether the callback is
 * cancelled, expired, already answered or tied to another request. It turns the first such problem
 * into a ClientFailure, logs a response event, and calls callbackFunction with the result, the
 * progress info, the failure and a status flag. A session must be attached by recordResult, or
 * respond un-registers the callback after its first call. The timeout runs from the last recorded
 * response, or from construction.
 */
package app.dispatch2

import factory.ClientFactory
import app.dispatch2.RequestDispatcher as RequestHolder
import app.dispatch2.RequestImpl as ActiveRequest
import app.model.FunctionAdapter
import app.ipc.ChunkRange
import app.ipc.RequestInfo
import app.ipc.BundleSource as RequestSession
import app.context.ActionContextImpl as SessionImpl
import format.Formatter2 as Describer
import io.renbeza.client.Action
import io.renbeza.client.ChunkedList
import io.renbeza.client.FailureException
import io.renbeza.client.Request
import io.renbeza.client.RequestState
import io.renbeza.client.Tier

abstract class RequestCallback<T : Any>(
    callbackClass: Class<*>,
    statusCode: Int,
    keepResult: Boolean = false,
    timeoutMillis: Long,
    requestHolder: ActiveRequest,
    chunkCursor: ChunkedList.Chunk? = null,
    callbackFunction: (RequestCallback<*>, Request, SessionImpl?, Any?, RequestInfo?, ClientFailure?, Boolean) -> Int,
) : ChunkProcessor(251), Action.ChunkableCallback<T> {

    val callbackClass: Class<*> = callbackClass
    @JvmField
    val responseCode: Int = statusCode
    @JvmField
    val keepResult: Boolean = keepResult
    val timeoutMillis: Long = timeoutMillis
    val callbackFunction = callbackFunction
    /**
     * The request this callback belongs to; respond compares it with the responding request and
     * clears it when un-registering.
     */
    @JvmField
    var scope: ActiveRequest? = requestHolder
    /**
     * The request's manager is kept only when keepResult is set.
     */
    @JvmField
    var requestContext: RequestHolder<*>? = if (keepResult) requestHolder.manager else null
    val createdAt: Long = System.currentTimeMillis()
    /**
     * Captured once, so the request code survives clearing scope.
     */
    private val requestCodeValue: Long? = requestHolder.requestCode
    final override fun getRequestCode(): Long? = requestCodeValue
    /**
     * Starts as the request info, narrowed to the chunk's range when the chunk is a ChunkCursor;
     * subclasses may advance it, and recordResult checks sessions against it.
     */
    @JvmField
    var owner: RequestInfo =
        if (chunkCursor is ChunkCursor) requestHolder.info.withRange(chunkCursor) else requestHolder.info
    @JvmField
    var threadView: SessionImpl? = null
    /**
     * Set by recordResult; once non-null it replaces createdAt as the start of the timeout.
     */
    var respondedAt: Long? = null
    /**
     * Each respond copies respondedAt here and recordResult clears it, so a non-null value at
     * respond marks a repeated response.
     */
    var lastAttempt: Long? = null
    @JvmField
    var cancelled = false
    /**
     * Filled only when keepResult is set, by the first non-repeated respond; a RequestInfo result
     * stores null.
     */
    @JvmField
    var resultCache: Any? = null

    /**
     * Accepts a six-argument function, passes it through FunctionAdapter as callbackFunction, and
     * gives no chunk, so owner is the plain request info.
     */
    constructor(
        callbackClass: Class<*>,
        callbackIndex: Int,
        keepResult: Boolean,
        timeoutMillis: Long,
        requestHolder: ActiveRequest,
        callbackFunction: Function6<*, *, *, *, *, *, Int>
    ) : this(
        callbackClass,
        callbackIndex,
        keepResult,
        timeoutMillis,
        requestHolder,
        null,
        FunctionAdapter(callbackFunction)
    )

    /** Response expires at this time.  */
    final override fun expires(): Long {
        // For example, created at 1000 with a 90000 ms timeout it expires at 91000; after
        // recordResult at 5000 it expires at 95000.
        return (if (respondedAt != null) respondedAt else createdAt)!! + timeoutMillis
    }

    /** Returns `true` once the timeout has passed since the last response or the creation.  */
    fun isExpired(): Boolean {
        return System.currentTimeMillis() > (if (respondedAt != null) respondedAt else createdAt)!! + timeoutMillis
    }

    /** Returns `true` if this callback was disposed or has expired.  */
    final override fun getDisposed(): Boolean = synchronized(this) { cancelled || isExpired() }

    final override fun invoke(request: Request, result: T): Boolean {
        return respond(request, result, null)
    }

    final override fun responseTo(): Int {
        return responseCode
    }

    open fun onResponse(manager: RequestHolder<*>, result: Any?) {}

    override fun doProcess(info: RequestInfo, cursor: ChunkCursor): RequestInfo? {
        return null
    }

    /**
     * Chunk results come from processChunk2. An error fails the request, or is thrown as a
     * FailureException with its detail flag set when no scope remains to answer.
     */
    final override fun processChunk(chunk: ChunkedList.Chunk): Boolean {
        val request = scope
        val (first, error) = processChunk2(request, chunk)
        if (error != null) {
            if (request == null) {
                Failures2.updateDetailFlag(error, true)
                throw error.asFailureException(null)
            }
            return failWithError(request, error)
        }
        // A good chunk is delivered like any other response; without a scope nothing is delivered
        // and the result is false.
        if (request != null) {
            return respond(request, first, null)
        }
        return false
    }

    final override fun getChunkState(): ChunkRange? {
        return owner.range
    }

    final override fun getRequestContext(): RequestInfo {
        return owner
    }

    final override fun acceptsRequest(request: Request): Boolean {
        return request.state == RequestState.PROCESSING
    }

    /** Adds a response event for this callback to the event log of the request.  */
    fun reportResponse(request: ActiveRequest?, exception: FailureException?) {
        if (request == null) {
            return
        }
        // resumed is read only from a request that is not disposed; otherwise null is logged.
        val resumed = if (!request.disposed) request.manager.client.clientManager.resumed else null
        val events = request.finishPhase
        // Without a recorded response the creation time is logged.
        val respondedAt = this.respondedAt ?: createdAt
        events.add(CallbackRecord(responseCode, respondedAt, "resp", resumed, false, exception))
    }

    fun failWithError(request: Request, error: Any): Boolean {
        val failure = ClientFactory.toFailure(error, null, null)
        val level = failure.level
        // A failure below level 80 gets attempts set to level + 80, so level 30 gives 110; higher
        // levels leave attempts as they are.
        if (level < 80) {
            failure.attempts = level + 80
        }
        return respond(request, null, failure)
    }

    /** Attaches the session, which must belong to the current request info.  */
    fun recordResult(session: RequestSession) {
        val current = owner
        val impl = session as SessionImpl
        // A session belonging to another request info is rejected with IllegalArgumentException,
        // and nothing is recorded.
        if (impl.requestInfo() != current) {
            throw IllegalArgumentException("${impl.requestInfo()} != $current")
        }
        // For a plain request only the first session restarts the timeout; with a chunk range
        // every session does. Clearing lastAttempt lets the next respond count as a first
        // response.
        if (respondedAt == null || current.range != null) {
            respondedAt = System.currentTimeMillis()
            lastAttempt = null
        }
        threadView = impl
    }

    final override fun accept(request: Request, response: T): Boolean {
        return respond(request, response, null)
    }

    final override fun abort(request: Request, code: Int, reason: String?): Boolean {
        return request.abort(code, reason)
    }

    /**
     * The request that this callback waits on was aborted (exception: the abort's failure). A request that the
     * abort has ended ends this callback too; else it stays open and unanswered: the payment app's answer to the
     * abort ends the request, or, when it refuses, the client still answers (RequestHandler.onAbort).
     */
    fun onAbort(request: Request, exception: FailureException?) {
        if (request.state.final) {
            synchronized(this) { cancelled = true }
        }
    }

    fun respond(request: Request, result: Any?, exception: ClientFailure?): Boolean {
        val requestHolder = request as? ActiveRequest

        var res: Any?
        val requestInfo: RequestInfo?
        if (result is RequestInfo) {
            // A RequestInfo result is progress, not a value: it reaches callbackFunction as
            // requestInfo with res null, and only then can the callback stay registered.
            res = null
            requestInfo = result
        } else {
            res = result
            requestInfo = null
        }

        var wasResponded = false
        // Flags are read and set under the same lock as getDisposed and onAbort, then evaluated
        // outside it.
        val (expired, wasCancelled, cancelledNow, requestDisposed, invalidScope) = synchronized(this) {
            val wasCancelled0 = cancelled
            wasResponded = lastAttempt != null
            lastAttempt = respondedAt

            // a response without request info, a repeated response or a failure ends this callback
            if (requestInfo == null || wasResponded || exception != null) {
                cancelled = true
            }
            listOf(
                isExpired(),
                wasCancelled0,
                cancelled,
                requestHolder != null && requestHolder.disposed,
                scope != requestHolder
            )
        }
        if (keepResult && !wasResponded) {
            resultCache = res
        }
        // The first matching case wins. An explicit failure beats a repeated response, then expiry
        // (only when not already cancelled), cancellation, a disposed request and a mismatched
        // scope; only after these is the result type checked.
        val ex = when {
            exception != null -> {
                exception
            }
            wasResponded -> ClientFailure(code = 310, error = 126, level = 180, message = "already responded: $this - $res")
            expired && !wasCancelled -> ClientFailure(code = 310, error = 123, level = 80, message = "expired: $this - $res")
            wasCancelled -> ClientFailure(code = 310, error = 122, level = 180, message = "disposed: $this - $res")
            requestDisposed -> ClientFailure(code = 310, error = 124, level = 180, message = "disposed: $requestHolder - $res")
            invalidScope -> ClientFailure(code = 310, error = 120, level = 180, message = "$requestHolder != $scope")
            // A null result always passes; a non-null one must be an instance of callbackClass.
            res == null && requestInfo == null || res == null || callbackClass.isInstance(res) -> {
                null
            }
            else -> {
                ClientFailure(code = 310, error = 108, level = 170, message = "illegal callback type: $res")
            }
        }
        if (ex != null) {
            // updateDetailFlag receives true for a repeated response and null otherwise, and its
            // return value replaces wasResponded.
            wasResponded = Failures2.updateDetailFlag(ex, if (wasResponded) true else null)
        }

        // A callback that was already cancelled logs no further response events.
        if (!wasCancelled) {
            reportResponse(requestHolder, ex?.asFailureException(requestHolder))
        }

        val session = threadView
        // The last argument is true when the callback was already cancelled or answered, has
        // expired, or has no session attached.
        val outcome = callbackFunction(
            this,
            request,
            session,
            res,
            requestInfo,
            ex,
            wasCancelled || expired || session == null || wasResponded
        )

        // un-register this callback, it should not be called again
        if (cancelledNow || expired || ex != null || outcome != 0 && (outcome and 2) == 2 || session == null) {
            // An outcome with bit 2 set, such as 2 or 3, also un-registers the callback. After
            // that, later responds fail on the scope check or on the missing session.
            cancelled = true
            scope?.cancelChild(this)
            scope = null
            threadView = null
        }
        // Only an outcome of exactly 1 counts as handled.
        return outcome == 1
    }

    /**
     * Wraps the reason in a ClientFailure with level 80, keeping it as the exception when it is a
     * Throwable. Because a failure is passed, respond always un-registers this callback.
     */
    fun sendFailure(request: Request, code: Int, reason: Any?, defaultTier: Tier?): Boolean {
        return respond(
            request,
            null,
            ClientFailure(
                code = code,
                error = 175,
                level = 80,
                tier = defaultTier,
                message = reason.toString(),
                exception = reason as? Throwable
            )
        )
    }

    final override fun toString(): String {
        // respond's failure messages embed this text, including the current deadline from
        // expires().
        return Describer.describe(this, arrayOf(requestCode, owner, responseCode, timeoutMillis, expires(), lastAttempt), false)
    }
}
