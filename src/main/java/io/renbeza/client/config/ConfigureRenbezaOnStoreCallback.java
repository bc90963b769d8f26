/*
 * Callback for the store hook. invoke takes the request and the chosen acquirer store id, and
 * returns a boolean.
 */
package io.renbeza.client.config;

import io.renbeza.client.Action;
import io.renbeza.client.Request;
import io.renbeza.client.domain.Store;

public interface ConfigureRenbezaOnStoreCallback extends Action.ChunkableCallback<Store> {

    boolean invoke(Request request, String acquirerStoreId);

}
