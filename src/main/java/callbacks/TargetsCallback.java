package callbacks;

import android.os.Handler;

import app.dispatch2.CallbackDispatcher;
import app.dispatch2.Dispatcher;
import factory.ClientFactory;
import io.renbeza.client.Client;
import io.renbeza.client.ClientOptions;
import io.renbeza.client.Failure;
import io.renbeza.client.FailureException;
import io.renbeza.client.Renbeza;
import io.renbeza.client.RenbezaOnTargets;
import io.renbeza.client.RenbezaOnTargetsCallback;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

/**
 * The answer given to RenbezaOnTargets.onTargets (the targets step of a client made for a target):
 * the chosen options are applied to the client (or make a new one), and that client, or the
 * failure, goes to the callback on the handler that handlerOf gives for it. Only the first answer
 * counts; answered is shared with the dispatch that asked.
 */
public final class TargetsCallback implements RenbezaOnTargetsCallback {
    public final Ref.BooleanRef answered;
    public final RenbezaOnTargets targets;
    public final Map map;
    public final Function1 handlerOf;
    public final CallbackDispatcher callback;

    public TargetsCallback(Ref.BooleanRef answered, RenbezaOnTargets targets, Map map, Function1 handlerOf,
            CallbackDispatcher callback) {
        this.answered = answered;
        this.targets = targets;
        this.map = map;
        this.handlerOf = handlerOf;
        this.callback = callback;
    }

    @Override
    public void invoke(ClientOptions clientOptions) {
        synchronized (answered) {
            if (answered.element) {
                return;
            }
            answered.element = true;
        }
        Client client = null;
        Failure failure = null;
        try {
            client = Renbeza.clientWithOptionsOrNew(clientOptions);
        } catch (FailureException e) {
            failure = e.getFailure();
        } catch (Throwable e) {
            failure = ClientFactory.toFailure(e, null, null);
        }
        final Client result = client;
        final Failure error = failure;
        Dispatcher.dispatchOn((Handler) handlerOf.invoke(client), 5, null, () -> {
            callback.invoke(result, error);
            return Unit.INSTANCE;
        });
    }

    @Override
    public String toString() {
        return "TargetsCallback[" + targets + "; " + (map != null ? map.keySet() : null) + "]";
    }
}
