/*
 * Forwards a request to processing only while the wrapped client reports itself alive, first
 * handing the request and its options to the optional options callback. When the client is not
 * alive, nothing happens: neither the callback nor process() runs.
 */
package app.dispatch2;

import io.renbeza.client.Request;
import io.renbeza.client.RequestHandlerOnRequest;
import io.renbeza.client.RequestHandlerOnRequestOptions;

public final class AliveRequestHandler implements RequestHandlerOnRequest {
    public final RequestHandlerOnRequestOptions options;
    public final SuspendAction client;

    public AliveRequestHandler(SuspendAction client, RequestHandlerOnRequestOptions options) {
        this.client = client;
        this.options = options;
    }

    @Override
    public final void onRequest(Request request) {
        if (this.client.getAlive$renbeza_client_release()) {
            RequestHandlerOnRequestOptions requestHandlerOnRequestOptions = this.options;
            if (requestHandlerOnRequestOptions != null) {
                requestHandlerOnRequestOptions.onRequestOptions(request, request.getOptions());
            }
            request.process();
        }
    }
}
