/*
 * Declares a config action whose result is a Store, and provides overloaded entry points that
 * build and submit it through a ConfigManager. The three shorter call overloads fill in defaults
 * and delegate to the full overload. The full overload hands ClientSupport.requestFrom an
 * anonymous action object and an options lambda. That object forwards either the Store or the
 * failure to the single caller callback, and passes onRequest on only when the callback also
 * handles requests. applyLocale follows the same locale rule as the options lambda.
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
import io.renbeza.client.RequestOptions
import io.renbeza.client.domain.Store
import io.renbeza.client.meta.Compatibility
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.RenbezaApp

import client.internal.ClientSupport

import java.util.Locale

/**
 * Config action resulting in a [Store], which must remain in the background.
 */
@Require(privileges = [Privileges.CONFIG_ADMIN_REMOTE])
@Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "1.8.0")
interface ConfigureAtRenbeza : ConfigAction<Store>, MustRemainInBackground<Store> {

    @Compatibility(operator = RenbezaApp.GreaterOrEqualThan, version = "1.8.0")
    companion object Caller : Action.Caller {

        @JvmStatic
        @Require(privileges = [Privileges.CONFIG_ADMIN_REMOTE])
        fun call(
            manager: ConfigManager,
            @HandledThread callback: CallerCallback<Store>,
        ): Request {
            // With no locale, the request options keep whatever app locale they already have,
            // retry is allowed and no reference is attached.
            return call(
                manager = manager,
                locale = null,
                canRetry = true,
                reference = null,
                callback = callback
            )
        }

        @JvmStatic
        @Require(privileges = [Privileges.CONFIG_ADMIN_REMOTE])
        fun call(
            manager: ConfigManager,
            locale: Locale?,
            @HandledThread callback: CallerCallback<Store>,
        ): Request {
            // Same as the full form, with retry allowed and no reference.
            return call(
                manager,
                locale,
                canRetry = true,
                reference = null,
                callback = callback
            )
        }

        @JvmStatic
        @Require(privileges = [Privileges.CONFIG_ADMIN_REMOTE])
        fun call(
            manager: ConfigManager,
            locale: Locale?,
            canRetry: Boolean?,
            @HandledThread callback: CallerCallback<Store>,
        ): Request {
            // canRetry is passed on as given, including null; only the reference is set to a
            // default.
            return call(
                manager,
                locale,
                canRetry,
                reference = null,
                callback = callback
            )
        }

        @JvmStatic
        @Require(privileges = [Privileges.CONFIG_ADMIN_REMOTE])
        fun call(
            manager: ConfigManager,
            locale: Locale?,
            canRetry: Boolean?,
            reference: Long?,
            @HandledThread callback: CallerCallback<Store>,
        ): Request {
            // The anonymous object is at once the action, an AwaitableAction and the request
            // handler, so one object receives the result, the failure and the onRequest notice.
            return ClientSupport.requestFrom(manager, reference, canRetry, object : AwaitableAction(), ConfigureAtRenbeza, RequestHandlerOnRequest {
                override fun onSuccess(request: Request, store: Store) {
                    // The caller gets (store, null) on success and (null, failure) on failure, so
                    // it can branch on which argument is non-null.
                    callback(store, null)
                }

                override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                    // The AwaitableAction handling of the failure runs before the caller's
                    // callback is told about it.
                    super<AwaitableAction>.onFailure(manager, request, failure)
                    callback(null, failure)
                }

                override fun onRequest(request: Request) {
                    // A plain callback never sees the Request object; only a callback that also
                    // implements RequestHandlerOnRequest is notified.
                    if (callback is RequestHandlerOnRequest) {
                        callback.onRequest(request)
                    }
                }

                override fun toString() = ClientSupport.describeAction(this, "ConfigureAtRenbeza.call", reference, null)
            }, { _: Request, options: RequestOptions ->
                if (locale != null) {
                    // A null locale leaves options.appLocale untouched rather than clearing it.
                    options.appLocale = locale
                }
            }, 8)
        }


        /** What the options handler made by [call] does: a locale becomes the app locale. */
        @JvmStatic
        fun applyLocale(locale: Locale?, request: Request, options: RequestOptions) {
            // For example, applyLocale(Locale.FRENCH, r, o) sets o.appLocale to French, while
            // applyLocale(null, r, o) changes nothing; request is never read.
            if (locale != null) {
                options.appLocale = locale
            }
        }
    }

}
