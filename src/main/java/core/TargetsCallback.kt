package core

import android.content.Context
import android.os.Handler
import factory.ClientFactory
import io.renbeza.client.CallerCallback
import io.renbeza.client.Client
import io.renbeza.client.ClientManager
import io.renbeza.client.Failure
import io.renbeza.client.FailureException
import io.renbeza.client.Renbeza
import io.renbeza.client.RenbezaOnTargets
import io.renbeza.client.RenbezaOnTargetsCallback
import io.renbeza.client.domain.RenbezaTarget

/**
 * The targets callback of [Renbeza.clientForTarget]: the discovery client's targets go to
 * [onTargets], which answers with the options of the client to use (made in place of the discovery
 * client); that client, or the failure, goes to [callback] on the client's handler. Without
 * [onTargets] the discovery client is the result.
 */
class TargetsCallback(
    val clientManager: ClientManager,
    val callback: (Client?, Failure?) -> Unit,
    val defaultHandler: Handler,
    val onTargets: RenbezaOnTargets?,
    val context: Context,
    val handlerOf: (Client?) -> Handler,
) : CallerCallback<Map<String, RenbezaTarget>> {

    private val answered = java.util.concurrent.atomic.AtomicBoolean()

    override fun invoke(result: Map<String, RenbezaTarget>?, failure: Failure?) {
        val discovery = clientManager.client
        if (failure != null || result == null) {
            deliver(discovery, null, failure)
            return
        }
        val onTargets = onTargets
        if (onTargets == null) {
            deliver(discovery, discovery, null)
            return
        }
        handlerOf(discovery).handlePost(5, null, Runnable {
            try {
                onTargets.onTargets(context, result, RenbezaOnTargetsCallback { options ->
                    // Only the first answer counts (the samples end theirs with null, for none).
                    if (!answered.compareAndSet(false, true)) return@RenbezaOnTargetsCallback
                    if (options == null) return@RenbezaOnTargetsCallback deliver(discovery, null, null)
                    // The discovery client gives way to the client of the chosen options.
                    try {
                        clientManager.dispose()
                        val client = Renbeza.clientWithOptionsOrNew(options)
                        deliver(client, client, null)
                    } catch (e: FailureException) {
                        deliver(discovery, null, e.failure)
                    } catch (e: Throwable) {
                        deliver(discovery, null, ClientFactory.toFailure(e, null, null))
                    }
                })
            } catch (e: Throwable) {
                if (answered.compareAndSet(false, true)) {
                    deliver(discovery, null, ClientFactory.toFailure(e, null, null))
                }
            }
        })
    }

    private fun deliver(on: Client?, client: Client?, failure: Failure?) {
        handlerOf(on).handlePost(5, null, Runnable { callback(client, failure) })
    }

    override fun toString(): String = "TargetsCallback[${onTargets != null}; $defaultHandler]"
}
