/*
 * Computes the derived text forms of a FailureImpl for its Lazy holders, with the kind chosen at
 * construction: 0 gives the full version, 1 the JSON form, and any other kind the descriptive
 * text.
 */
package app.dispatch2;

import io.renbeza.client.ClientUtil;
import io.renbeza.client.Failure;
import io.renbeza.client.FailureUtil;

import format.Formatter2;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import runtime.Objects2;
import factory.ClientFactory;
import strings.StringCompare;

public final class FailureLazyText extends Lambda implements Function0 {
    public final FailureImpl failure;
    
    public FailureLazyText(FailureImpl failure, int kind) {
        super(0);
        this.kind = kind;
        this.failure = failure;
    }

    @Override
    public final Object invoke() {
        FailureImpl failure  = this.failure;
        switch (kind) {
            case 0: {
                Failure cause = FailureUtil.rootCause(failure);
                String version;
                // The root cause's version is prefixed only when the root is a different failure
                // whose version is available and differs from this one's; for a root version 1.2
                // and own version 1.3 the result is "1.2 | 1.3".
                if (!Objects2.areEqual(cause, failure) && cause != null && !ClientUtil.notAvailable(cause.getVersion()) && !Objects2.areEqual(cause.getVersion(), failure.getVersion())) {
                    version = cause.getVersion() + " | " + failure.getVersion();
                } else {
                    version = failure.getVersion();
                }
                return version;
            }
            case 1: {
                OutputBuilder out = new JsonWriter(3, null);
                ClientFactory.writeFailure(out, failure);
                return (String) out.build();
            }
            default: {
                String requestId = failure.getRequestId();
                String label = failure.label;
                // The label becomes an extra argument only when both it and the request id exist
                // and StringCompare.sameText reports them different; otherwise that slot is null.
                if (requestId != null && label != null && !StringCompare.sameText(failure.getRequestId(), label, true)) {
                    requestId = label;
                } else {
                    requestId = null;
                }
                // getFullVersion forces the kind 0 holder, so building the text also computes the
                // full version.
                Object[] args = new Object[]{
                    failure.requestCode,
                    failure.getRequestId(),
                    requestId,
                    failure.codes,
                    failure.attempts > 0 ? failure.attempts : null,
                    failure.message,
                    failure.origin,
                    failure.callbackId,
                    failure.getFullVersion(),
                    failure.value,
                };
                return Formatter2.describe(failure, "Failure", args, true);
            }
        }
    }
    
    public final int kind;
}
