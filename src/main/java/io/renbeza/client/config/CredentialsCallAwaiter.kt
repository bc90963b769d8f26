package io.renbeza.client.config

import factory.ClientFactory

import app.dispatch2.RequestCallback

import io.renbeza.client.Request
import io.renbeza.client.RenbezaKey
import io.renbeza.client.chunk
import io.renbeza.client.domain.RenbezaCredentials
import io.renbeza.client.outcomeOf

/**
 * Same flow as StoreCallAwaiter, except the call takes the login state and key, and the result is
 * read as RenbezaCredentials.
 */
internal class CredentialsCallAwaiter(
    private val callback: RequestCallback<RenbezaCredentials>,
    private val request: Request,
    private val previous: Any?,
    private val function: suspend (Request, LoginRenbeza.State, RenbezaKey) -> Any?,
    private val innerRequest: Request,
    private val state: LoginRenbeza.State,
    private val key: RenbezaKey
) {
    suspend fun run() {
        val outcome = try {
            val any = function.invoke(innerRequest, state, key)
            outcomeOf(RenbezaCredentials::class.java, any, null)
        } catch (t: Throwable) {
            // Any Throwable from the call becomes a failure outcome instead of escaping run, so
            // the callback always hears back.
            outcomeOf(Any::class.java, null, ClientFactory.toFailure(t, null, null))
        }

        if (outcome.failure != null) {
            callback.failWithError(request, outcome.failure)
        } else {

            // Without a result, the next chunk of the previous value is processed instead, if any.
            @Suppress("KotlinConstantConditions")
            if (outcome.result != null) {
                callback.respond(request, outcome.result as RenbezaCredentials, null)
            } else {
                val res = previous?.chunk()
                // A null chunk or one marked last is not processed; the request is aborted with
                // code -5 instead.
                if (res != null && !res.last) {
                    callback.processChunk(res)
                } else {
                    request.abort(-5, "no more chunks")
                }
            }
        }
    }
}
