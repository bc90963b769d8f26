package io.renbeza.client

import android.content.Context
import android.os.Handler
import android.util.Log

import factory.ClientFactory as ClientHolder

import app.dispatch2.FailureImpl
import app.dispatch2.LooperHandler
import app.dispatch2.RenbezaClient
import core.TargetsCallback
import core.handlePost

import client.internal.ClientSupport

import io.renbeza.client.domain.DiscoveryEnvironment
import io.renbeza.client.domain.Integrator
import io.renbeza.client.domain.IntegratorEnvironment
import io.renbeza.client.meta.HandledThread

import java.util.concurrent.Callable

/**
 * Renbeza API
 *
 * Main entry point to the Renbeza API where you create a [Client] or access an already created client.
 *
 * See [client()][Renbeza.client] for more information.
 */
object Renbeza {

    /**
     * Create new client with specified options, or return the existing client if any.
     *
     * @param clientOptions  a function returning options for the created client configuration and interaction
     *
     * @return an instance of the client
     */
    fun clientOrNew(clientOptions: () -> ClientOptions): Client {
        return ClientHolder.CLIENT_HOLDER.getOrCreateClient(clientOptions)
    }

    /**
     * Create new client with specified options, or return the existing client if any.
     *
     * @param clientOptions  a callable returning options for the created client configuration and interaction
     * @see Renbeza.clientOrNew
     * @return an instance of the client
     */
    @JvmStatic
    fun clientOrNew(clientOptions: Callable<ClientOptions>): Client {
        return clientOrNew { clientOptions.call() }
    }

    /**
     * Get the existing client instance.
     *
     * @return an instance of the client
     * @throws FailureException when no client exists
     *
     * @see clientOrNew
     */
    @JvmStatic
    fun client(): Client = synchronized(ClientHolder) {
        // Fails here when the holder has no client, including before any client is created.
        ClientHolder.client
            ?: throw FailureImpl(null, null, null, 110, null, 0, null, "client does not exist", null, 3567).asFailureException()
    }

    /**
     * Creates a discovery client, resolves its targets and reports the resulting client to [callback].
     */
    @JvmStatic
    fun clientForTarget(context: Context, @HandledThread onTargets: RenbezaOnTargets?, @HandledThread callback: CallerCallback<Client>) {
        val deviceId = context.let(ClientSupport::getAndroidId)
        val environment: IntegratorEnvironment = DiscoveryEnvironment(deviceId)
        val applicationId = environment.description
        val defaultThread = ClientSupport.startThread(5, applicationId)
        val defaultHandler = LooperHandler(defaultThread, false)
        // Every lookup returns the same default handler, whatever client is passed.
        val handlerOf: (Client?) -> Handler = { defaultHandler }
        val outerCallback = { client: Client?, failure: Failure? -> callback.invoke(client, failure) }

        // Creation errors become a failed outcome instead of propagating. The caller only learns
        // the result through callback.
        val outcome: Outcome<RenbezaClient> = try {
            val options = ClientOptions(
                context = context,
                integrator = Integrator(
                    applicationId,
                    secret = intArrayOf('D'.code, 'I'.code, 'S'.code, 'C'.code, 'O'.code, 'V'.code, 'E'.code, 'R'.code, 'Y'.code),
                    environment = environment
                ),
                handler = defaultHandler,
                logOptions = LogOptions(Log.INFO)
            )
            outcomeOf(RenbezaClient::class.java, ClientHolder.CLIENT_HOLDER.createClient(options), null)
        } catch (failureException: FailureException) {
            // A FailureException keeps its own failure. Any other Throwable is converted by
            // ClientHolder.toFailure.
            outcomeOf(RenbezaClient::class.java, null, failureException.failure)
        } catch (throwable: Throwable) {
            outcomeOf(RenbezaClient::class.java, null, ClientHolder.toFailure(throwable, null, null))
        }

        if (outcome.failure != null) {
            // The failure goes through handlePost on the default handler, which also serves target
            // results, rather than being invoked on the calling thread.
            handlerOf(ClientHolder.client).handlePost(5, null, Runnable {
                outerCallback(null, outcome.failure)
            })
        } else {
            // This branch runs only when no failure was recorded, which is when createClient
            // returned a client as the result.
            val clientManager = outcome.resultNonNull.clientManager
            clientManager.targets(TargetsCallback(clientManager, outerCallback, defaultHandler, onTargets, context, handlerOf))
        }
    }

    /**
     * Get the existing client instance.
     *
     * @see Renbeza.clientOrNull
     * @return an instance of the client or `null` if it does not exist.
     */
    @JvmStatic
    fun clientIfExists(): Client? = clientOrNull()

    /**
     * Get the existing client instance or `null` if it doesn't exist.
     *
     * @return an instance of the client or `null` if it does not exist.
     */
    @JvmStatic
    fun clientOrNull(): Client? = synchronized(ClientHolder) { ClientHolder.client }

    /**
     * Returns the existing client with the given options applied, or a new client created with them.
     */
    @JvmStatic
    fun clientWithOptionsOrNew(options: ClientOptions): Client {
        // The existence check and the creation run under one ClientHolder lock. Two concurrent
        // callers cannot both find no client and each create one.
        val client = synchronized(ClientHolder) {
            val existing = ClientHolder.client
            if (existing != null) {
                val manager = existing.clientManager
                if (manager != null) {
                    // The non-local return leaves the method and releases the lock. An existing
                    // client with a manager gets the options applied instead of a new client being
                    // built.
                    return manager.withOptions(options)
                }
            }
            val created = ClientHolder.CLIENT_HOLDER.createClient(options)
            created
        }
        return client
    }

    /**
     * Dispose the existing client, if any.
     */
    @JvmStatic
    fun disposeClient(): Renbeza {
        // Does nothing when there is no client or it has no manager. Returns this for chaining.
        clientOrNull()?.clientManager?.dispose()
        return this
    }

    @JvmStatic
    fun newClient(clientOptions: ClientOptions): Client {
        // Calls createClient directly, without the lock or the existing-client check used by
        // clientWithOptionsOrNew.
        return ClientHolder.CLIENT_HOLDER.createClient(clientOptions)
    }
}
