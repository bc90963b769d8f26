/*
 * Request handler that passes every request to ClientUtil.processIfCreated and adds no logic of
 * its own.
 */
package io.renbeza.client;

public final class RequestHandler2 implements RequestHandlerOnRequest {
    @Override
    public final void onRequest(Request request) {
        ClientUtil.processIfCreated(request);
    }
}
