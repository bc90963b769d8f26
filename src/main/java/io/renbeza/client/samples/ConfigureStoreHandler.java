/*
 * Chooses the store for a configuration request by passing the request, the candidate store list
 * and the callback unchanged to ProcessConfigCallSamples.selectStore; nothing else happens here.
 */
package io.renbeza.client.samples;

import io.renbeza.client.Request;
import io.renbeza.client.config.ConfigureRenbezaOnStore;
import io.renbeza.client.config.ConfigureRenbezaOnStoreCallback;

import java.util.List;

public final class ConfigureStoreHandler implements ConfigureRenbezaOnStore {

    @Override
    public final void onStore(Request request, List stores, ConfigureRenbezaOnStoreCallback callback) {
        ProcessConfigCallSamples.selectStore(request, stores, callback);
    }
}
