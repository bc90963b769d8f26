/*
 * Bridges a callback-style Action to a coroutine suspended on a CancellableContinuation. init
 * stores the continuation and registers a cancellation task; onSuccess resumes it with the result,
 * and onFailure resumes it with the failure as an exception. owner and currentRequest are reset by
 * clear after every outcome, so alive turns false and later outcomes are ignored or thrown. init
 * must run before any outcome arrives. Helpers send callback answers through RequestCallback,
 * accepting on the awaiting scope or failing the callback when none is alive.
 */
package app.dispatch2

import app.dispatch.ClientCallbackTask
import app.dispatch2.RequestDispatcher as RequestHolder
import logging.ExtendedLogger
import client.internal.ClientSupport
import io.renbeza.client.Action
import io.renbeza.client.Failure
import io.renbeza.client.Request
import io.renbeza.client.RequestHandler
import io.renbeza.client.Tier
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

abstract class SuspendAction<R : Any> : Action<R>, RequestHandler {

    lateinit var logger: ExtendedLogger
    var owner: CancellableContinuation<Any?>? = null
    @JvmField
    var currentRequest: Request? = null

    /**
     * logger is lateinit, so reading it before init throws.
     */
    internal fun init(owner: RequestHolder<*>, scheduler: CancellableContinuation<Any?>): SuspendAction<R> {
        this.logger = owner.log
        this.owner = scheduler
        val mutex = ClientCallbackTask(this, scheduler, owner, 2)
        // The cast makes the task object itself the handler that runs when the awaiting coroutine
        // is cancelled.
        scheduler.invokeOnCancellation(mutex as (Throwable?) -> Unit)
        return this
    }

    final override fun onRequest(request: Request) {
        currentRequest = request
    }

    override fun onSuccess(request: Request, result: R) {
        // A result arriving after the continuation was resumed or cancelled is dropped, but clear
        // still runs.
        if (alive) {
            owner?.let {
                val mutex = ClientCallbackTask(this, request, result, 3)
                // The task is the onCancellation handler, for a resume that races with
                // cancellation.
                it.resume(result, mutex as (Throwable) -> Unit)
            }
        }
        clear()
    }

    internal fun onFailure(request: Request, error: Failure) {
        try {
            val ex = error.asFailureException(request)
            // owner?.resumeWith is null only when owner is null. So the failure is thrown to the
            // caller when no live continuation takes it, and finally runs clear either way.
            if (alive && owner?.resumeWith(Result.failure(ex)) != null) {
                return
            }
            throw ex
        } finally {
            clear()
        }
    }

    fun stringify(format: String, detail: String? = null): String {
        return ClientSupport.describeAction(this, format, currentRequest?.requestCode, detail)
    }

    open fun clear() {
        owner = null
        currentRequest = null
    }

    /** The scope of the awaiting coroutine, while there is one. */
    val scope: CoroutineScope?
        get() = owner?.let { CoroutineScope(it.context) }

    /** True if this caller has not received a result or an error.  */
    internal val alive: Boolean
        get() = owner?.isActive == true

    /**
     * Reified T lets the default block cast the raw result to the callback's type; a wrong type
     * throws ClassCastException inside the launched coroutine.
     */
    internal inline fun <reified T : Any> callAwaitingCallbackMethod(
        request: Request,
        result: Any?,
        callback: Action.Callback<T>,
        crossinline block: (Any?) -> T = { it as T },
    ) {
        val requestCallback = callback as RequestCallback<T>
        if (alive) {
            owner?.context?.let { context ->
                CoroutineScope(context).launch {
                    // accept goes through respond, so the usual expiry, repeat and scope checks
                    // apply there.
                    requestCallback.accept(request, block(result))
                }
            }
            return
        }
        // With no live awaiting coroutine the callback gets a local failure, which un-registers
        // it.
        requestCallback.sendFailure(request, 330, "scope not alive", Tier.LOCAL)
    }

    /** Fails given callback with a failure built from the given parameters.  */
    fun Action.Callback<*>.fail(request: Request, code: Int, reason: Any, tier: Tier = Tier.REMOTE) =
        (this as RequestCallback<*>).sendFailure(request, code, reason, tier)

    /** Fails given callback with the given failure.  */
    fun Action.Callback<*>.failCallbackWith(request: Request, error: Failure) =
        (this as RequestCallback<*>).failWithError(request, error)

}
