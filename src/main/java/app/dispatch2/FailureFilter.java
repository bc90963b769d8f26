/*
 * A one-argument predicate that compares a string against one field of a Failure, chosen by kind3,
 * and returns true when they differ. Kind 0 uses the callback id and kind 1 the version. Kind 2
 * uses the code, but only for local failures. Any other kind uses the detailed code, but only for
 * a FailureImpl whose secondary tier is local.
 */
package app.dispatch2;

import io.renbeza.client.Failure;

public final class FailureFilter extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public final int kind3;
    public final Failure failure;

    @Override
    public final Object invoke(Object s) {
        String str = (String) s;
        boolean z = false;
        switch (kind3) {
            case 0:
                // A null string gives false; with a null callback id, any non-null string differs
                // and gives true.
                if (str != null) {
                    Integer callbackId = failure.getCallbackId();
                    if (!str.equals(callbackId != null ? callbackId.toString() : null)) z = true;
                }
                return z;
            case 1:
                // areEqual treats two nulls as equal, so null against a null version gives false.
                return !kotlin.jvm.internal.Intrinsics.areEqual(str, failure.getVersion());
            case 2:
                z =
                        Failures2.isLocal(failure) &&
                        !kotlin.jvm.internal.Intrinsics.areEqual(str, String.valueOf(failure.getCode()));
                return z;
            default:
                String[] appPackages = Failures2.ignoredPackages;
                FailureImpl impl = failure instanceof FailureImpl ? (FailureImpl) failure : null;
                if (impl != null) {
                    TraceRef traceRef = impl.codes;
                    if (traceRef != null) {
                        TierKey tierKey = traceRef.secondary;
                        if (tierKey != null && tierKey.tier.getLocal()
                                && !kotlin.jvm.internal.Intrinsics.areEqual(str, String.valueOf(failure.getDetailedCode()))) {
                            z = true;
                        }
                    }
                }
                return z;
        }
    }

    public FailureFilter(Failure failure, int id) {
        super(1);
        this.kind3 = id;
        this.failure = failure;
    }
}
