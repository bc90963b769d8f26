/*
 * Declares a Boolean config action that needs the LOGIN and CONFIG privileges. Its companion's
 * call wraps the caller's callback in an anonymous LaunchRenbeza, so success arrives as (output,
 * null) and failure as (null, failure). That instance goes to manager.requestFor along with the
 * requestId and a handler lambda, which sets the app locale when one is given and then processes
 * the request.
 */
package io.renbeza.client.config

import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Privileges
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.meta.Compatibility
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.RenbezaApp
import java.util.Locale
import support.describeAction

@Require(privileges = [Privileges.LOGIN, Privileges.CONFIG])
@Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "1.4.0")
interface LaunchRenbeza : ConfigAction<Boolean> {

    /**
     * Java reaches call as a static method named call, with overloads for the defaulted locale and
     * requestId.
     */
    @Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "1.4.0")
    companion object Caller : Action.Caller {

        @JvmStatic
        @JvmName("call")
        @JvmOverloads
        @Require(privileges = [Privileges.LOGIN, Privileges.CONFIG])
        fun call(
            manager: ConfigManager,
            locale: Locale? = null,
            requestId: Long? = null,
            @HandledThread callback: CallerCallback<Boolean>
        ): Boolean = manager.requestFor(object : LaunchRenbeza, RequestHandlerOnRequest {

            override fun onSuccess(request: Request, output: Boolean) = callback(output, null)

            override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) = callback(null, failure)

            // Request notices reach the callback only if it also implements
            // RequestHandlerOnRequest; otherwise nothing happens.
            override fun onRequest(request: Request) {
                (callback as? RequestHandlerOnRequest)?.onRequest(request)
            }

            override fun toString() = describeAction("LaunchRenbeza.call", requestId, null)

        }, requestId, { request ->
            locale?.let{ request.options.appLocale = it }
            // Processing comes after the locale assignment, so a given locale is in the options
            // first; a null locale leaves them unchanged.
            request.process()
        })


        /** What the request handler made by [call] does: the locale goes into the options, then the request is processed. */
        @JvmStatic
        fun applyLocale(locale: Locale?, request: Request) {
            // A null locale skips the assignment, but the request is still processed.
            locale?.let { request.options.appLocale = it }
            request.process()
        }
    }

}
