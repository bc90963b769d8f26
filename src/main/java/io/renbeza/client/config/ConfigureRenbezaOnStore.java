package io.renbeza.client.config;

import io.renbeza.client.Action;
import io.renbeza.client.Request;
import io.renbeza.client.domain.Store;
import io.renbeza.client.meta.Compatibility;
import io.renbeza.client.meta.HandledThread;
import io.renbeza.client.meta.Outcome;
import io.renbeza.client.meta.RenbezaApp;

import java.util.List;

/**
 * Before Renbeza app 1.7.0 the store list handed to onStore is not chunked, as its Compatibility
 * note says.
 */
public interface ConfigureRenbezaOnStore extends Action.AwaitingCallbackMethod {

    /**
     * Invoked on the handled thread.
     */
    @Compatibility(note = "non-chunked List<Store>", operator = RenbezaApp.LessThan, outcome = Outcome.DEFAULT, version = "1.7.0")
    @HandledThread
    void onStore(Request request, List<? extends Store> store, ConfigureRenbezaOnStoreCallback callback);

}
