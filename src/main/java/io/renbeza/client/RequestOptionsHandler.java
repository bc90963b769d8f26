/*
 * Handler that passes each request and its options straight to ClientUtil.applyRequestOptions,
 * with no checks of its own.
 */
package io.renbeza.client;

public final class RequestOptionsHandler implements RequestHandlerOnRequestOptions {
    @Override
    public final void onRequestOptions(Request request, RequestOptions requestOptions) {
        ClientUtil.applyRequestOptions(request, requestOptions);
    }
}
