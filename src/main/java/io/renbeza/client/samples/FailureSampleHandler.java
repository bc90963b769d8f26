/*
 * Reacts to a failed request in one of six branches chosen by kind, where kinds 1 and 3 behave
 * alike. Kind 0 delegates to ClientSamples.a. The others log and then either keep going, throw
 * IllegalStateException, let the Failure raise its own exception, or suppress the failure. The
 * logging branches print 'no request' for a null request, and all but kind 2 also report, via
 * succeeded, whether the request still reached RequestState.SUCCEEDED.
 */
package io.renbeza.client.samples;

import io.renbeza.client.Failure;
import io.renbeza.client.FailureHandlerOnFailure;
import io.renbeza.client.Manager;
import io.renbeza.client.Request;
import io.renbeza.client.RequestState;

public final class FailureSampleHandler implements FailureHandlerOnFailure {
    public final int kind;

    public FailureSampleHandler(int i) {
        this.kind = i;
    }

    @Override // io.renbeza.client.FailureHandlerOnFailure
    public final void onFailure(Manager manager, Request request, Failure failure) {
        switch (this.kind) {
            case 0:
                ClientSamples.a(manager, request, failure);
                return;
            case 1:
                manager.getLog().invoke(failure.asFailureException(request), "Default failure handler: %s => caught: %s => request: %s => %s",
                        manager, failure, request != null ? request : "no request", succeeded(request) ? "request still successful" : "request unsuccessful");
                return;
            case 2:
                manager.getLog().invoke("FailureHandler.onFailure called: %s -> %s", failure, request != null ? request : "no request");
                // Throws after logging, so the failure propagates to whoever called onFailure
                // instead of being absorbed here.
                throw new IllegalStateException("Raised from default failure handler");
            case 3:
                manager.getLog().invoke(failure.asFailureException(request), "Default failure handler: %s => caught: %s => request: %s => %s",
                        manager, failure, request != null ? request : "no request", succeeded(request) ? "request still successful" : "request unsuccessful");
                return;
            case 4:
                manager.getLog().invoke("FailureHandler.onFailure called: %s -> %s => %s", failure, request != null ? request : "no request",
                        succeeded(request) ? "request still successful" : "request unsuccessful");
                failure.raiseFailureException(request);
                return;
            default:
                // Only logs and returns; nothing is thrown, so the failure ends at this handler.
                manager.getLog().invoke("FailureHandler.onFailure suppressing failure: %s -> %s => %s", failure, request != null ? request : "no request",
                        succeeded(request) ? "request still successful" : "request unsuccessful");
                return;
        }
    }

    /**
     * Returns false for a null request, so a missing request is reported as unsuccessful, as is
     * any request whose getState() is not SUCCEEDED.
     */
    private static boolean succeeded(Request request) {
        return request != null && request.getState() == RequestState.SUCCEEDED;
    }
}
