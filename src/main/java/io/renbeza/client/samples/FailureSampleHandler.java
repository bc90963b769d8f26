package io.renbeza.client.samples;

import io.renbeza.client.Failure;
import io.renbeza.client.FailureHandlerOnFailure;
import io.renbeza.client.Manager;
import io.renbeza.client.Request;

public final class FailureSampleHandler implements FailureHandlerOnFailure {
    public final int kind;

    public FailureSampleHandler(int i) {
        this.kind = i;
    }

    @Override // io.renbeza.client.FailureHandlerOnFailure
    public final void onFailure(Manager manager, Request request, Failure failure) {
        // Kinds 1 to 4 map to d, b, e and c, not in letter order. Any kind other than 0 to 4,
        // including negatives, falls through to FailureHandlingSamples.a.
        switch (this.kind) {
            case 0:
                ClientSamples.a(manager, request, failure);
                return;
            case 1:
                FailureHandlingSamples.d(manager, request, failure);
                return;
            case 2:
                FailureHandlingSamples.b(manager, request, failure);
                return;
            case 3:
                FailureHandlingSamples.e(manager, request, failure);
                return;
            case 4:
                FailureHandlingSamples.c(manager, request, failure);
                return;
            default:
                FailureHandlingSamples.a(manager, request, failure);
                return;
        }
    }
}
