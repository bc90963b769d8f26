package io.renbeza.client.config;

import io.renbeza.client.Action;
import io.renbeza.client.Request;
import io.renbeza.client.RenbezaKey;
import io.renbeza.client.domain.RenbezaCredentials;
import io.renbeza.client.meta.HandledThread;

/**
 * Implementations reply through the given callback with RenbezaCredentials; the login state and
 * key come with each call.
 */
public interface LoginRenbezaOnCredentials extends Action.AwaitingCallbackMethod {

    /**
     * Invoked on the handled thread.
     */
    @HandledThread
    void onCredentials(Request request, LoginRenbeza.State state, RenbezaKey key, Action.Callback<RenbezaCredentials> callback);

}
