package io.renbeza.client;

import io.renbeza.client.meta.HandledThread;

/**
 * Handles failures. By default the failure is raised as a FailureException, which the dispatcher
 * hands on to the failure handler of the client options.
 */
public interface FailureHandler extends FailureHandlerOnFailure {

    @Override
    @HandledThread
    default void onFailure(Manager<?> manager, Request request, Failure failure) {
        failure.raiseFailureException(request);
    }

}
