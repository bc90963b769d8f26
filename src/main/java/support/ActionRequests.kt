@file:JvmName("ActionRequests")

package support

import client.internal.ClientSupport
import io.renbeza.client.Action
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequestOptions
import io.renbeza.client.config.ConfigManager
import io.renbeza.client.transaction.TransactionManager
import io.renbeza.client.transaction.TransactionOptionsHandler

/** Requests [action] from a config manager; see [ClientSupport.requestFrom]. */
fun requestFrom(
    manager: ConfigManager,
    requestId: Long?,
    remainInBackground: Boolean?,
    action: Action<*>,
    options: RequestHandlerOnRequestOptions? = null,
): Request = ClientSupport.requestFrom(manager, requestId, remainInBackground, action, options, 0)

/** Requests [action] from a transaction manager; see [ClientSupport.requestFromTransaction]. */
fun requestFromTransaction(
    manager: TransactionManager,
    requestId: Long?,
    remainInBackground: Boolean?,
    action: Action<*>,
    options: TransactionOptionsHandler? = null,
): Request = ClientSupport.requestFromTransaction(manager, requestId, remainInBackground, action, options, 0)

/** Describes [action] made by [name] with its request code or timeout and its arguments. */
fun describeAction(action: Action<*>, name: String, value: Long?, details: String?): String =
    ClientSupport.describeAction(action, name, value, details)

/** Describes this action made by [name]; see [describeAction]. */
@JvmName("describe")
fun Action<*>.describeAction(name: String, value: Long?, details: String?): String =
    ClientSupport.describeAction(this, name, value, details)

/** Describes this action made by [name]; see [describeAction]. */
fun Action<*>.toString(name: String, value: Long?, details: String?): String =
    ClientSupport.describeAction(this, name, value, details)
