/*
 * Supplies client options for a set of targets by forwarding the stored target set, the Android
 * Context, the map and the callback to ClientSuspendSamples.clientOptionsForTargets.
 */
package io.renbeza.client.samples;

import android.content.Context;

import io.renbeza.client.RenbezaOnTargets;
import io.renbeza.client.RenbezaOnTargetsCallback;

import java.util.Map;
import java.util.Set;

public final class TargetsSampleHandler implements RenbezaOnTargets {
    public final int kind;
    public final Set targets;

    /**
     * The kind is kept but does not change behaviour, since both branches make the same call; the
     * set is held by reference, so later changes the caller makes to it are visible here.
     */
    public TargetsSampleHandler(Set set, int i) {
        this.kind = i;
        this.targets = set;
    }

    @Override // io.renbeza.client.RenbezaOnTargets
    public final void onTargets(Context context, Map map, RenbezaOnTargetsCallback callback) {
        // Every kind goes to ClientSuspendSamples, whose clientOptionsForTargets answers for the
        // callback and the suspend samples alike.
        switch (this.kind) {
            case 0:
                ClientSuspendSamples.INSTANCE.clientOptionsForTargets(this.targets, context, map, callback);
                return;
            default:
                ClientSuspendSamples.INSTANCE.clientOptionsForTargets(this.targets, context, map, callback);
                return;
        }
    }
}
