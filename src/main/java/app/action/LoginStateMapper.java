package app.action;

import app.dispatch2.MatchKey;
import io.renbeza.client.RenbezaKey;
import app.dispatch2.RequestDispatcher;
import app.dispatch2.RequestImpl;
import app.dispatch.ClientCallbackTask;

import io.renbeza.client.config.LoginRenbeza;
import io.renbeza.client.domain.RenbezaCredentials;

/**
 * Maps the previous ClobberCallback to a new one for the given login state.
 */
public final class LoginStateMapper extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public final LoginRenbeza.State state;
    public final RequestImpl client;
    public final ClientCallbackTask request;
    public final RenbezaConfigManager listener;
    public final RenbezaKey handle;
    public final MatchKey options;

    public LoginStateMapper(LoginRenbeza.State state, RequestImpl client, ClientCallbackTask request, RenbezaConfigManager listener, RenbezaKey handle, MatchKey options) {
        super(1);
        this.state = state;
        this.client = client;
        this.request = request;
        this.listener = listener;
        this.handle = handle;
        this.options = options;
    }

    @Override
    public final Object invoke(Object callback) {
        ClobberCallback loginCb = (ClobberCallback) callback;
        // On invalid credentials, replay the request held by the previous callback
        if (this.state == LoginRenbeza.State.INVALID_CREDENTIALS && loginCb != null && loginCb.keepResult) {
            RequestDispatcher nextDispatcher = loginCb.requestContext;
            Object nextRequest = loginCb.resultCache;
            // The replay fields are cleared before replaying, so one request is never replayed
            // twice.
            loginCb.requestContext = null;
            loginCb.resultCache = null;
            if (nextDispatcher != null && nextRequest != null) {
                loginCb.onResponse(nextDispatcher, nextRequest);
            }
        }

        // A new callback is always returned, whether or not a replay took place.
        return new ClobberCallback(RenbezaCredentials.class, 210, true, 60000L, this.client, new ChunkedRequestFunction(this.request, this.listener, this.handle, this.options));
    }
}
