/*
 * Callback method that receives a Context and a map of targets keyed by string, and is handed a
 * RenbezaOnTargetsCallback that accepts ClientOptions.
 */
package io.renbeza.client;

import android.content.Context;

import io.renbeza.client.domain.RenbezaTarget;
import io.renbeza.client.meta.HandledThread;

import java.util.Map;

public interface RenbezaOnTargets extends CallbackMethod {
    @HandledThread
    void onTargets(Context context,Map<String,? extends RenbezaTarget> targets,RenbezaOnTargetsCallback callback);
}
