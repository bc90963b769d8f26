package io.renbeza.client

import io.renbeza.client.meta.Compatibility
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.meta.Outcome
import io.renbeza.client.meta.RenbezaApp

/**
 * A request handler is notified of requests taking place.
 */
interface RequestHandler : RequestHandlerOnRequest, RequestHandlerOnRequestOptions {

    /**
     * Default request handler factory.
     */
    companion object Factory {

        /**
         * See [RequestHandler].
         */
        @JvmStatic
        @JvmOverloads
        fun of(@HandledThread onRequest: RequestHandlerOnRequest? = null, @HandledThread onRequestOptions: RequestHandlerOnRequestOptions): RequestHandler =
                object : RequestHandler {

                    // When no onRequest was given, the interface default runs, which delegates to
                    // the client options' handler.
                    override fun onRequest(request: Request) {
                        onRequest?.onRequest(request) ?: super.onRequest(request)
                    }

                    // onRequestOptions is non-null, so it is always called directly, with no
                    // fallback.
                    override fun onRequestOptions(request: Request, options: RequestOptions) {
                        onRequestOptions.onRequestOptions(request, options)
                    }

                    // The identity hash tells instances apart in logs, since every instance has
                    // the same class shape.
                    override fun toString() = "RequestHandler[${System.identityHashCode(this)}]"

                }

    }

    /**
     * Called with the options of a request; delegates to the request handler of the client options.
     */
    @HandledThread
    override fun onRequestOptions(request: Request, options: RequestOptions) {
        // When no handler is returned, the safe call skips the notification.
        request.manager.client.clientOptions.requestHandler(this)?.onRequestOptions(request, options)
    }

    /**
     * Called while a request is processing; delegates to the request handler of the client options.
     */
    @Compatibility(
            operator = RenbezaApp.LessThan,
            version = "1.4.2",
            note = "no updates",
            outcome = Outcome.UNSUPPORTED
    )
    @HandledThread
    fun onProcessing(request: Request, status: String) {
        request.manager.client.clientOptions.requestHandler(this)?.onProcessing(request, status)
    }

    @HandledThread
    override fun onRequest(request: Request) {

        request.manager.client.clientOptions.requestHandler(this)?.onRequest(request)

    }

    /**
     * Called when a request is aborted; delegates to the request handler of the client options.
     */
    @HandledThread
    fun onAbort(request: Request, forced: Boolean, failure: Failure) {

        request.manager.client.clientOptions.requestHandler(this)?.onAbort(request, forced, failure)

    }

    /**
     * Called when a request completes; delegates to [onFinal] of the request handler of the client options.
     */
    @HandledThread
    fun onComplete(manager: Manager<*>, requestCode: Long?, request: Request?, result: Any?) {

        // This forwards to onFinal, not onComplete, of the resolved handler.
        manager.client.clientOptions.requestHandler(this)?.onFinal(manager, requestCode, request, result)

    }

    /**
     * Called with the final result of a request; by default calls [onComplete].
     */
    @HandledThread
    fun onFinal(manager: Manager<*>, requestCode: Long?, request: Request?, result: Any?) {

        // By default onFinal and onComplete reach each other only through the resolved handler.
        // Override one of them to actually consume results.
        onComplete(manager, requestCode, request, result)

    }

}
