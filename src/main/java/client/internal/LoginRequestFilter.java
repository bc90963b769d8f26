package client.internal;

import app.dispatch2.PendingRequest;

import io.renbeza.client.config.LoginAtRenbeza;
import io.renbeza.client.config.LoginRenbeza;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

/**
 * Selects the stored login requests for RequestView.collectBackwards: 1 keeps a record whose
 * action is a login, 0 skips any other.
 */
public final class LoginRequestFilter extends Lambda implements Function2 {
    public static final LoginRequestFilter INSTANCE = new LoginRequestFilter();

    public LoginRequestFilter() {
        super(2);
    }

    @Override
    public final Object invoke(Object record, Object position) {
        Class type = ((PendingRequest) record).origin.actionType;
        boolean login = LoginRenbeza.class.isAssignableFrom(type) || LoginAtRenbeza.class.isAssignableFrom(type);
        return login ? 1 : 0;
    }
}
