@file:JvmName("SuspendRequests")

package requests

import app.dispatch2.RequestDispatcher
import app.dispatch2.RequestOptionsImpl
import app.dispatch2.SuspendAction
import client.internal.ClientSupport
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequestOptions

/**
 * Requests [action] from [manager] and suspends until its result, which it returns, or its
 * failure, which it throws. [timeoutMillis] limits the wait for the request.
 */
@Suppress("UNCHECKED_CAST")
suspend fun <T> runRequest(manager: Manager<*>, timeoutMillis: Long?, action: SuspendAction<*>): T =
    ClientSupport.requestSuspend(manager as RequestDispatcher<*>, action, timeoutMillis, null) as T

/**
 * As [runRequest], and [options] sets the request's options before it is processed.
 */
@Suppress("UNCHECKED_CAST")
internal suspend fun <T> requestSuspendResume(
    manager: RequestDispatcher<*>,
    action: SuspendAction<*>,
    timeoutMillis: Long?,
    options: (Request, RequestOptionsImpl) -> Unit,
): T = ClientSupport.requestSuspend(manager, action, timeoutMillis, RequestHandlerOnRequestOptions { request, requestOptions ->
    options(request, requestOptions as RequestOptionsImpl)
}) as T
