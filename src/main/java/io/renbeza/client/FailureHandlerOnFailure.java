package io.renbeza.client;

import io.renbeza.client.meta.HandledThread;

/**
 * Called with a failure; the request is null when the failure has none.
 */
public interface FailureHandlerOnFailure extends CallbackMethod {

    @HandledThread
    void onFailure(Manager<?> manager, Request request, Failure failure);

}
