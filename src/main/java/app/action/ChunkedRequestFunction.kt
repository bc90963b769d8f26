/*
 * Wraps two unrelated calls in one function object, and the constructor decides which call works.
 * The six-argument form is built with a processor, a config manager, a key and a store. It
 * encrypts a plain username/password before passing everything to the processor. The one-argument
 * form is built with a request and a list, and builds a StoreLookupCallback2 for the next chunk of
 * that list. The loosely typed fields manager and chunks are filled by whichever constructor ran,
 * and each invoke casts them back. Calling the invoke that doesn't match the constructor fails
 * with a ClassCastException.
 */
package app.action

import app.dispatch.ClientCallbackTask
import io.renbeza.client.RenbezaKey as ActionKey
import app.dispatch2.RequestImpl as ActiveRequest
import app.dispatch2.MatchKey
import app.dispatch2.RequestCallback
import app.model.StoreImpl
import app.ipc.BundleSource as RequestSession
import io.renbeza.client.chunk
import io.renbeza.client.config.ConfigManager
import io.renbeza.client.Request
import io.renbeza.client.domain.DomainUtil
import io.renbeza.client.domain.EncryptedPassword
import io.renbeza.client.domain.RenbezaCredentials
import io.renbeza.client.domain.UsernamePassword
import kotlin.jvm.internal.Lambda

class ChunkedRequestFunction : Lambda<Any?>,
    Function6<RequestCallback<*>, Request, RequestSession, RenbezaCredentials, Any?, Boolean, Any?>,
    Function1<StoreLookupCallback2, Any?> {

    @JvmField
    val processor: ClientCallbackTask

    @JvmField
    val manager: Any

    /**
     * Holds the ActionKey in the six-argument form and the chunk list in the one-argument form.
     */
    @JvmField
    val chunks: Any

    @JvmField
    val store: MatchKey

    constructor(processor: ClientCallbackTask, manager: ConfigManager, key: ActionKey, store: MatchKey) : super(6) {
        this.processor = processor
        this.manager = manager
        this.chunks = key
        this.store = store
    }

    constructor(request: ActiveRequest, chunks: List<*>, processor: ClientCallbackTask, store: MatchKey) : super(1) {
        this.manager = request
        this.chunks = chunks
        this.processor = processor
        this.store = store
    }

    override fun invoke(
        callback: RequestCallback<*>,
        request: Request,
        session: RequestSession,
        credentials: RenbezaCredentials,
        payload: Any?,
        flag: Boolean,
    ): Int {
        val cursor = manager as ConfigManager
        val key = chunks as ActionKey
        var creds = credentials
        // Only username/password credentials are changed; every other credential type reaches the
        // processor unchanged.
        if (creds is UsernamePassword) {
            val password = creds.password
            if (password !is EncryptedPassword) {
                // Encrypt plain password using the action key
                creds = DomainUtil.usernamePasswordOf(
                    creds.username,
                    key.encrypt(password.password),
                    key,
                    unlockToken = creds.unlockToken
                )
            } else {
                // An encrypted password is kept even when its key name differs from this key; the
                // mismatch is only logged.
                if (password.name != key.name) {
                    (cursor.log as logging.ExtendedLogger).logWith(5, "Different key name: %s != %s", password.name, key.name)
                }
            }
        }
        val posData = request.options.posData
        // The !! turns a null result from the processor into a NullPointerException.
        return processor(request, session, creds, store, posData, payload, flag)!!
    }

    override fun invoke(callback: StoreLookupCallback2): StoreLookupCallback2 {
        val request = manager as ActiveRequest
        val chunk = (chunks as List<*>).chunk()
        @Suppress("UNCHECKED_CAST")
        val handler = AmountStoreCallback(processor, store, 0) as Function7<RequestCallback<*>, Request, app.context.ActionContextImpl?, Any?, app.ipc.RequestInfo?, app.dispatch2.FailureImpl?, Boolean, Int>
        // The new callback expects StoreImpl results, uses status 220, keeps no result and times
        // out after 90000 ms, that is 90 seconds.
        return StoreLookupCallback2(StoreImpl::class.java, 220, false, 90000L, request, chunk, handler)
    }
}
