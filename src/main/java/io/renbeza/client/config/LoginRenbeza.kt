/*
 * Declares a login-and-unlock action that asks for credentials through onCredentials and passes a
 * State saying why they are needed. Both call overloads build an object that is an
 * AwaitableAction, a LoginRenbeza and a RequestHandlerOnRequest, then hand it to requestFrom with
 * the requestId and the remainInBackground flag. The first overload forwards every credential
 * prompt to a caller-supplied LoginRenbezaOnCredentials. The second answers only the
 * ENTER_CREDENTIALS prompt, with fixed credentials, and turns every other state into a failure
 * with an error code. Results reach the caller's callback as (output, null) or (null, failure),
 * and AwaitableAction sees any failure first.
 */
package io.renbeza.client.config

import app.dispatch2.AwaitableAction
import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Privileges
import io.renbeza.client.ProcessingAction
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.RenbezaKey
import io.renbeza.client.domain.RenbezaCredentials
import io.renbeza.client.meta.Compatibility
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.RenbezaApp
import support.requestFrom
import support.describeAction

/**
 * Login and unlock Renbeza account.
 */
@Require(privileges = [Privileges.LOGIN])
@Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "1.5.0")
interface LoginRenbeza : ConfigAction<Boolean>, ProcessingAction<Boolean>, LoginRenbezaOnCredentials {

    /**
     * The default is false; each call overload overrides it.
     */
    val force: Boolean
        get() = false

    /**
     * Process login (provide credentials on demand).
     */
    @HandledThread
    override fun onCredentials(request: Request, state: State, key: RenbezaKey, callback: Action.Callback<RenbezaCredentials>)

    /**
     * Login credentials state.
     */
    enum class State {

        // The fixed-credentials overload answers only this state; the other three make it fail.
        ENTER_CREDENTIALS,
        INVALID_CREDENTIALS,
        INCOMPLETE,
        RENBEZA_LOCKED

    }

    @Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "1.5.0")
    companion object Caller : Action.Caller {

        @JvmStatic
        @JvmName("call")
        @JvmOverloads
        @Require(privileges = [Privileges.LOGIN])
        fun call(
            manager: ConfigManager,
            @HandledThread credentials: LoginRenbezaOnCredentials,
            force: Boolean = false,
            remainInBackground: Boolean? = true,
            requestId: Long? = null,
            @HandledThread callback: CallerCallback<Boolean>
        ) = requestFrom(manager, requestId, remainInBackground, object : AwaitableAction(), LoginRenbeza, RequestHandlerOnRequest {

            override val force: Boolean = force

            // Every state, including INVALID_CREDENTIALS and RENBEZA_LOCKED, goes to the caller's
            // handler, which answers or fails through the given Action.Callback.
            override fun onCredentials(request: Request, state: State, key: RenbezaKey, callback: Action.Callback<RenbezaCredentials>) = credentials.onCredentials(request, state, key, callback)

            override fun onSuccess(request: Request, output: Boolean) = callback(output, null)

            override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                super<AwaitableAction>.onFailure(manager, request, failure)
                callback(null, failure)
            }

            override fun onRequest(request: Request) {
                (callback as? RequestHandlerOnRequest)?.onRequest(request)
            }

            // The description includes the force flag this instance was built with.
            override fun toString() = describeAction("LoginRenbeza.call", requestId, "force: $force")

        })


        /**
         * This overload is for credentials known up front: it cannot prompt again, so any state
         * other than ENTER_CREDENTIALS ends in failure.
         */
        @JvmStatic
        @JvmOverloads
        @Require(privileges = [Privileges.LOGIN])
        fun call(
            manager: ConfigManager,
            credentials: RenbezaCredentials,
            force: Boolean = false,
            remainInBackground: Boolean? = true,
            requestId: Long? = null,
            @HandledThread callback: CallerCallback<Boolean>
        ) = requestFrom(manager, requestId, remainInBackground, object : AwaitableAction(), LoginRenbeza, RequestHandlerOnRequest {

            // A non-empty unlockToken forces the login. With force false, a null or empty token
            // gives false, while a six-character token gives true.
            override val force = force || credentials.unlockToken?.isNotEmpty() == true

            // Inside this method, callback is the Action.Callback parameter, which shadows the
            // CallerCallback of the enclosing call.
            override fun onCredentials(request: Request, state: State, key: RenbezaKey, callback: Action.Callback<RenbezaCredentials>) {

                // The first prompt is answered with the stored credentials and returns at once, so
                // the failure path below handles only repeated prompts.
                if (state == State.ENTER_CREDENTIALS) { callback(request, credentials); return }

                // The codes are INVALID_CREDENTIALS 2000, INCOMPLETE 2200, and 2100 for everything
                // else, which today is RENBEZA_LOCKED.
                val errorCode = when (state) {
                    State.INVALID_CREDENTIALS -> 2000
                    State.INCOMPLETE -> 2200
                    else -> 2100
                }

                // The state goes along as the extra argument, so INCOMPLETE becomes fail(request,
                // 2200, INCOMPLETE).
                callback.fail(request, errorCode, state)
            }

            override fun onSuccess(request: Request, output: Boolean) = callback(output, null)

            override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                // As in the other overload, AwaitableAction is told of the failure before the
                // caller's callback.
                super<AwaitableAction>.onFailure(manager, request, failure)
                callback(null, failure)
            }

            override fun onRequest(request: Request) {
                (callback as? RequestHandlerOnRequest)?.onRequest(request)
            }

            // This records only whether an unlock token exists, not its value; an empty token
            // shows as true here even though it does not force.
            override fun toString() = describeAction("LoginRenbeza.call", requestId, "force: $force; unlock-token: ${credentials.unlockToken != null}")

        })

    }


}
