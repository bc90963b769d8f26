/*
 * Combines TransactionBundles and FailureBundleCodec with two hooks: one creates a request object
 * from a key, request info, action, payload, failure, posData and version, the other builds a
 * payload bundle from an ActionRunner.
 */
package app.transaction2;

import android.os.PersistableBundle;

import app.dispatch2.ActionRunner;
import app.dispatch2.FailureImpl;
import app.ipc.MessageKey;
import app.ipc.RequestInfo;
import app.ipc.Version;

import io.renbeza.client.Action;

public interface BundleFactory extends TransactionBundles, FailureBundleCodec {

    Object createRequest(MessageKey key, RequestInfo request, Action action, PersistableBundle payload,
            FailureImpl failure, PersistableBundle posData, Version version);

    PersistableBundle buildPayload(MessageKey key, ActionRunner runner, Object payload, Version version);
}
