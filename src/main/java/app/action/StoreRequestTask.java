/*
 * Continues a store-related request once a match key and a second result arrive, with kind
 * choosing how that result is read. Each case wraps a continuation in request.updateAttempt, which
 * returns the RequestCallback used from then on. It passes that callback both to dispatchSafely
 * and into the task it dispatches, along with the same request and bundle source.
 */
package app.action;

import app.dispatch.ClientCallbackTask;
import app.dispatch.RequestTask2;
import app.dispatch2.RequestImpl;
import app.dispatch2.EncryptedKey;
import app.dispatch2.MatchKey;
import app.dispatch2.RequestCallback;
import app.dispatch2.RequestDispatcher;
import app.ipc.BundleSource;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;
import kotlin.Pair;
import kotlin.jvm.functions.Function2;

import io.renbeza.client.config.LoginRenbeza;
import io.renbeza.client.domain.LoyaltyToken;

import java.util.List;

public final class StoreRequestTask extends Lambda implements Function2 {
    /**
     * 0 expects a restored list, 1 a pair of login state and encrypted key, and any other value a
     * loyalty token.
     */
    public final int kind;
    public final RequestDispatcher target;
    public final RequestImpl session;
    public final BundleSource context;
    public final ClientCallbackTask handler;

    public StoreRequestTask(RequestDispatcher target, RequestImpl session, BundleSource context,
            ClientCallbackTask handler, int kind) {
        super(2);
        this.kind = kind;
        this.target = target;
        this.session = session;
        this.context = context;
        this.handler = handler;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        switch (this.kind) {
            case 0: {
                MatchKey storeKey = (MatchKey) first;
                List restored = (List) second;
                // Kinds 0 and 1 cast target to RenbezaConfigManager, so those kinds need that type
                // even though the field is declared as RequestDispatcher.
                RequestDispatcher entry = (RenbezaConfigManager) this.target;
                RequestImpl request = this.session;
                ClientCallbackTask handler = this.handler;
                RequestCallback callback = request.updateAttempt(
                        new ChunkedRequestFunction(request, restored, handler, storeKey));
                BundleSource bundleSource = this.context;
                entry.dispatchSafely(request, callback, new RequestTask2(request, callback, bundleSource, restored, 1));
                return Unit.INSTANCE;
            }
            case 1: {
                MatchKey storeKey = (MatchKey) first;
                Pair result = (Pair) second;
                // The pair's first value is the login state and its second the encrypted key; both
                // go to the continuation and to the CallbackDispatcher in mode 0.
                LoginRenbeza.State state = (LoginRenbeza.State) result.getFirst();
                EncryptedKey encryptedKey = (EncryptedKey) result.getSecond();
                RenbezaConfigManager entry = (RenbezaConfigManager) this.target;
                RequestImpl request = this.session;
                ClientCallbackTask handler = this.handler;
                RequestCallback callback = request.updateAttempt(
                        new LoginStateMapper(state, request, handler, entry, encryptedKey, storeKey));
                BundleSource bundleSource = this.context;
                entry.dispatchSafely(request, callback,
                        new CallbackDispatcher(request, state, encryptedKey, callback, bundleSource, 0));
                return Unit.INSTANCE;
            }
            default: {
                MatchKey storeKey = (MatchKey) first;
                LoyaltyToken token = (LoyaltyToken) second;
                RequestDispatcher dispatch = (RequestDispatcher) this.target;
                RequestImpl request = this.session;
                ClientCallbackTask handler = this.handler;
                // The continuation here is a ClientCallbackTask in mode 6 around the outer
                // handler, and the token goes to RequestTask2 in mode 8.
                RequestCallback callback = request.updateAttempt(new ClientCallbackTask(request, handler, storeKey, 6));
                BundleSource bundleSource = this.context;
                dispatch.dispatchSafely(request, callback, new RequestTask2(request, token, callback, bundleSource, 8));
                return Unit.INSTANCE;
            }
        }
    }
}
