/*
 * Action specialization for configuration requests that re-declares onFailure and onSuccess with
 * the HandledThread marker, while onFailure keeps Action's default behaviour by delegating to it.
 */
package io.renbeza.client.config;

import io.renbeza.client.Action;
import io.renbeza.client.Failure;
import io.renbeza.client.Manager;
import io.renbeza.client.Request;
import io.renbeza.client.meta.HandledThread;

public interface ConfigAction<R> extends Action<R> {

    @Override
    @HandledThread
    default void onFailure(Manager<?> manager, Request request, Failure failure) {
        Action.super.onFailure(manager, request, failure);
    }

    @Override
    @HandledThread
    void onSuccess(Request request, R value);

}
