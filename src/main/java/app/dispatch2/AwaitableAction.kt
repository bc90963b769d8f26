/*
 * Gives actions a lock and condition that a waiting thread can block on, plus helpers that report
 * a failure through a callback. onFailure sets didFail and wakes every waiter while holding lock,
 * so a waiter should test didFail under the same lock.
 */
package app.dispatch2

import client.internal.locked
import io.renbeza.client.Action
import io.renbeza.client.Failure
import io.renbeza.client.FailureHandler
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.Tier
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock

abstract class AwaitableAction : FailureHandler {

    internal val lock = ReentrantLock()

    internal val cond: Condition = lock.newCondition()

    internal var didFail = false

    /**
     * Casts the callback to RequestCallback, so any other Callback type throws ClassCastException;
     * tier defaults to REMOTE.
     */
    fun Action.Callback<*>.fail(
        request: Request,
        errorCode: Int,
        message: Any?,
        tier: Tier = Tier.REMOTE
    ): Boolean = (this as RequestCallback<*>).sendFailure(request, errorCode, message, tier)

    fun Action.Callback<*>.fail(
        request: Request,
        failure: Failure
    ): Boolean = (this as RequestCallback<*>).failWithError(request, failure)

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        locked(lock) {
            // Set before signalAll and under the lock, so any woken waiter sees it as true.
            didFail = true
            cond.signalAll()
        }
    }

}
