/*
 * Adapts a stored value into the on-store hook. Kind 0 treats the value as a preselected Store,
 * and every other kind treats it as a three-argument function that picks from the list. The
 * request, store list and callback are forwarded unchanged to the matching helper.
 */
package io.renbeza.client.config;

import kotlin.jvm.functions.Function3;

import io.renbeza.client.Request;
import io.renbeza.client.domain.Store;

import java.util.List;

public final class ConfigStoreListHandler implements ConfigureRenbezaOnStore {

    public final int kind;
    public final Object value;

    public ConfigStoreListHandler(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final void onStore(Request request, List<? extends Store> stores, ConfigureRenbezaOnStoreCallback callback) {
        switch (this.kind) {
            // kind 0 needs a Store in value; any other kind needs a Function3, or the cast throws
            // ClassCastException.
            case 0:
                ConfigActionsSuspendKt.invokeFirstStore((Store) this.value, request, stores, callback);
                break;
            default:
                ConfigActionsSuspendKt.invokeStoreSelector((Function3) this.value, request, stores, callback);
                break;
        }
    }

}
