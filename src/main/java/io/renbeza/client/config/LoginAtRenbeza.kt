/*
 * Declares a login action that must remain in the background and whose force flag is false by
 * default. Its companion's call builds an object that is an AwaitableAction, a LoginAtRenbeza and
 * a RequestHandlerOnRequest, and that carries the caller's force value. It passes this object to
 * requestFrom with the requestId, the remainInBackground flag and an options lambda that sets the
 * app locale. Results reach the caller's callback as (output, null) or (null, failure).
 */
package io.renbeza.client.config

import app.dispatch2.AwaitableAction
import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.MustRemainInBackground
import io.renbeza.client.Privileges
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.meta.Compatibility
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.RenbezaApp
import io.renbeza.client.RequestOptions
import java.util.Locale
import support.requestFrom
import support.describeAction

@Require(privileges = [Privileges.LOGIN])
@Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "1.8.0")
interface LoginAtRenbeza : ConfigAction<Boolean>, MustRemainInBackground<Boolean> {

    /**
     * The instance built by call overrides this default with its force argument.
     */
    val force: Boolean
        get() = false

    @Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "1.8.0")
    companion object Caller : Action.Caller {

        @JvmStatic
        @JvmName("call")
        @JvmOverloads
        @Require(privileges = [Privileges.LOGIN])
        fun call(
            manager: ConfigManager,
            force: Boolean = false,
            locale: Locale? = null,
            remainInBackground: Boolean? = true,
            requestId: Long? = null,
            @HandledThread callback: CallerCallback<Boolean>
        ) = requestFrom(manager, requestId, remainInBackground, object : AwaitableAction(), LoginAtRenbeza, RequestHandlerOnRequest {

            // This captures the force argument of call, so each request carries its own flag.
            override val force: Boolean = force

            override fun onSuccess(request: Request, output: Boolean) = callback(output, null)

            override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                // AwaitableAction's own failure handling runs first, before the caller's callback
                // sees the failure.
                super<AwaitableAction>.onFailure(manager, request, failure)
                callback(null, failure)
            }

            override fun onRequest(request: Request) {
                (callback as? RequestHandlerOnRequest)?.onRequest(request)
            }

            override fun toString() = describeAction("LoginAtRenbeza.call", requestId, null)

        }, { _, options ->
            locale?.let{ options.appLocale = it }
        })


        /** What the options handler made by [call] does: a locale becomes the app locale. */
        @JvmStatic
        fun applyLocale(locale: Locale?, request: Request, options: RequestOptions) {
            // Only options is touched, and a null locale leaves it unchanged.
            locale?.let { options.appLocale = it }
        }
    }

}
