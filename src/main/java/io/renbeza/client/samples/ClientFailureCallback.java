/*
 * Passes the Client delivered as the result, together with any Failure, straight to
 * ClientSamples.a; a non-null obj that is not a Client makes the cast throw ClassCastException.
 */
package io.renbeza.client.samples;

import io.renbeza.client.CallerCallback;
import io.renbeza.client.Client;
import io.renbeza.client.Failure;

public final class ClientFailureCallback implements CallerCallback {
    @Override // io.renbeza.client.CallerCallback
    public final void invoke(Object obj, Failure failure) {
        ClientSamples.a((Client) obj, failure);
    }
}
