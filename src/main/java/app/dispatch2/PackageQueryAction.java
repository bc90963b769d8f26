/*
 * Runs one of two actions against the ClientManagerImpl passed as the argument and reports to a
 * CallerCallback. Kind 0 hands the current session to the callback at once. Any other kind
 * resolves the intents from the manager's ComponentQuery, maps each target package to a pooled
 * connector, and delivers the map, or the failure, as an Outcome through
 * ClientSupport.dispatchCallback.
 */
package app.dispatch2;

import android.content.Intent;

import io.renbeza.client.CallerCallback;
import io.renbeza.client.ClientUtil;
import io.renbeza.client.Failure;
import io.renbeza.client.FailureException;
import io.renbeza.client.Outcome;

import java.util.LinkedHashMap;
import java.util.Map;

import app.discovery.ComponentQuery;
import app.transaction.SupportUtils;
import app.transaction2.ClientConnector;
import kotlin.Lazy;
import kotlin.Unit;
import client.internal.ClientSupport;
import collections.ListUtil;
import collections.MapUtil;
import kotlin.jvm.functions.Function1;
import pool.ObjectPool;
import kotlin.jvm.internal.Lambda;
import factory.ClientFactory;

public final class PackageQueryAction extends Lambda implements Function1 {
    public final int kind;
    public final CallerCallback callback;

    public PackageQueryAction(CallerCallback callback, int kind) {
        super(1);
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final Object invoke(Object src) {
        Unit unit = Unit.INSTANCE;
        CallerCallback callback = this.callback;
        ClientManagerImpl manager = (ClientManagerImpl)src;
        switch (kind) {
        case 0: {
            ObjectPool pool = ClientConnector.pool;
            callback.invoke(SupportUtils.getCurrentSession(), null);
            return unit;
        }
        default: {
            Outcome outcome;
            Failure error;
            try {
                ComponentQuery query = (ComponentQuery) ((Lazy) manager.extrasLazy).getValue();
                Iterable queries = query.resolveIntents(null);
                int capacity = MapUtil.capacity(ListUtil.sizeOf(queries));
                // Sized from the intent count with a floor of 16; LinkedHashMap keeps the intents'
                // order.
                Map map = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
                for (Object element : queries) {
                    Intent intent = (Intent)element;
                    String packageName = intent.getPackage();
                    // Intents naming the same package replace the earlier entry, and an intent
                    // without a package is stored under a null key.
                    map.put(packageName, ClientConnector.pool.forPackage(packageName));
                }
                outcome = ClientUtil.outcomeOf(Map.class, map, null);
            } catch(FailureException fe) {
                error = fe.getFailure();
                outcome = ClientUtil.outcomeOf(Map.class, null, error);
            } catch (Throwable error2) {
                error = ClientFactory.toFailure(error2, null, null);
                outcome = ClientUtil.outcomeOf(Map.class, null, error);
            }
            ClientSupport.dispatchCallback(outcome, callback);
            return unit;
        }
        }
    }
}
