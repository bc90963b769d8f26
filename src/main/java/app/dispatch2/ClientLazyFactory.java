/*
 * Builds one of four per-client objects on demand for a ClientManagerImpl, chosen by the kind
 * given at construction. Each invoke reads the client from the owner and then constructs or
 * fetches the object; this function keeps no result of its own.
 */
package app.dispatch2;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;

import io.renbeza.client.ClientOptions;
import io.renbeza.client.domain.RenbezaTarget;

import app.discovery.ActivityResolver;
import app.discovery.BroadcastResolver;
import app.discovery.ServiceResolver;
import app.transaction.SupportUtils;
import app.transaction2.ClientConnector;
import kotlin.jvm.functions.Function0;
import pool.ObjectPool;
import app.resolve.ComponentResolver;
import kotlin.jvm.internal.Lambda;

public final class ClientLazyFactory extends Lambda implements Function0 {
    public final ClientManagerImpl owner;

    public ClientLazyFactory(ClientManagerImpl manager, int kind) {
        super(0);
        this.kind = kind;
        this.owner = manager;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        ClientManagerImpl manager = owner;
        switch (kind) {
        case 0: {
            // Kind 0 builds the resolver, 1 the support instance, 2 the app and SDK info, and any
            // other kind the connector for RenbezaTarget.ANY.
            ClientContext context = new ClientContext(manager.getClient());
            // The key is fixed to Activity.class, so of the three checks only the Activity branch
            // can match, which is why the cast on the return below succeeds.
            Class<?> key = Activity.class;
            ComponentResolver resolver;
            if (Service.class.isAssignableFrom(key)) {
                resolver = new ServiceResolver(context);
            } else if (Activity.class.isAssignableFrom(key)) {
                resolver = new ActivityResolver(context);
            } else if (BroadcastReceiver.class.isAssignableFrom(key)) {
                resolver = new BroadcastResolver(context);
            } else {
                throw new IllegalArgumentException(key.getName());
            }
            return (ActivityResolver) resolver;
        }
        case 1: {
            ObjectPool pool = ClientConnector.pool;
            return SupportUtils.getOrCreateConnector(manager.getClient(), null);
        }
        case 2: {
            ClientOptions options = manager.getClient().options;
            // The app id comes from the integrator's environment, and AppSdkInfo turns a blank one
            // into null.
            return new AppSdkInfo(options.getApplication(), options.getIntegrator().getEnvironment().getAppId());
        }
        default: {
            return ClientConnector.pool.forTarget(manager.getClient(), RenbezaTarget.ANY);
        }
        }
    }

    public final int kind;
}
