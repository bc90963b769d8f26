/*
 * Static helpers that convert failures to FailureImpl, work out which tier a failure or exception
 * came from, and search nested causes for failure codes. A detail flag is stored inside a
 * failure's attempt count and toggled here. It also trims a throwable's stack trace around a
 * synthetic frame describing the current app and environment, passing ignoredPackages to the
 * trimming.
 */
package app.dispatch2;

import app.ipc.BundleException;
import app.ipc.ClientException;
import app.ipc.RequestException;
import app.transaction.SupportUtils;
import app.transaction2.ClientConnector;
import client.internal.ClientSupport;
import factory.ClientFactory;
import io.renbeza.client.Failure;
import io.renbeza.client.FailureException;
import io.renbeza.client.FailureUtil;
import io.renbeza.client.Outcome;
import io.renbeza.client.Tier;
import pool.ObjectPool;

import java.util.regex.Pattern;

public abstract class Failures2 {
    public static final String[] ignoredPackages;

    static {
        newErrorInfo(1);
        ignoredPackages = new String[]{"androidx", "android.net", "android.os", "android.app", "android", "com.android",
                "kotlin.coroutines", "kotlinx.coroutines", "java.lang.reflect"};
    }

    /**
     * Accepts a Failure directly or unwraps one from a FailureException; any other value,
     * including null, yields null.
     */
    public static final FailureImpl toFailure(Object value) {
        if (value instanceof Failure) {
            return ClientFactory.toFailure(value, null, null);
        }
        if (value instanceof FailureException) {
            return ClientFactory.toFailure(((FailureException) value).getFailure(), null, null);
        }
        return null;
    }

    public static TierKey newErrorInfo(int code) {
        // Error infos are always on the LOCAL tier with the flag false, unlike newCodeInfo, which
        // sets it true.
        return new TierKey(code, Tier.LOCAL, false);
    }

    public static final TierKey newCodeInfo(Integer code, Tier origin) {
        // A null or zero code means there is no code, so null is returned instead of a TierKey.
        return (code == null || code.intValue() == 0) ? (TierKey) null : new TierKey(code, origin, true);
    }

    /**
     * With deep set, a Failure reports its root cause's origin when there is one, else its own.
     * Request and client exceptions map retryable to REMOTE and otherwise LOCAL, bundle exceptions
     * are always REMOTE, and any other value returns the fallback origin.
     */
    public static final Tier originOf(Object value, Tier origin, boolean deep) {
        if (value instanceof Failure) {
            Failure failure = (Failure) value;
            if (!deep) {
                return failure.getOrigin();
            }
            Failure root = FailureUtil.rootCause(failure);
            Tier rootOrigin = root != null ? root.getOrigin() : null;
            if (rootOrigin != null) {
                return rootOrigin;
            }
            return failure.getOrigin();
        } else if (value instanceof FailureException) {
            return originOf(((FailureException) value).getFailure(), origin, deep);
        } else {
            if (value instanceof RequestException) {
                return ((RequestException) value).retryable ? Tier.REMOTE : Tier.LOCAL;
            } else if (value instanceof ClientException) {
                return ((ClientException) value).retryable ? Tier.REMOTE : Tier.LOCAL;
            } else if (value instanceof BundleException) {
                return Tier.REMOTE;
            } else {
                return origin;
            }
        }
    }

    public static void attachAppSwitchTrace(Throwable attachTrace) {
        RenbezaClient client = ClientFactory.client;
        if (client != null) {
            ClientManagerImpl context = client.getClientManager();
            if (context != null) {
                AppSdkInfo descriptor = context.getDescriptor();
                String appId = descriptor.appId;
                if (appId != null) {
                    // Runs of whitespace become single underscores, so "my  app" becomes "my_app".
                    Pattern compile = Pattern.compile("\\s+");
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(compile, "compile(...)");
                    String appIdWithoutSpaces = compile.matcher(appId).replaceAll("_");
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(appIdWithoutSpaces, "replaceAll(...)");
                    String desc = descriptor.getSdkVersion();
                    // The line is the absolute hash of the SDK version string, raised to at least
                    // 100 and then negated; a hash of -42 gives line -100.
                    int abs = Math.abs(desc.hashCode());
                    if (abs < 100) {
                        abs = 100;
                    }
                    int line = abs;
                    String environmentName = "app-switch-" + desc + "." + ClientSupport.environmentName(client.options.getIntegrator().getEnvironment());
                    ObjectPool pool = ClientConnector.pool;
                    ClientCapabilities localSession = SupportUtils.currentSession();
                    // The synthetic frame uses the environment label as class, the cleaned app id
                    // as method, the current session's app id or null as file, and the negative
                    // line.
                    StackTraceElement trace = new StackTraceElement(environmentName, appIdWithoutSpaces, localSession != null ? localSession.descriptor.appId : null, -line);
                    String[] packages = ignoredPackages;
                    ClientSupport.trimStackTrace(attachTrace, trace.getLineNumber(), trace, packages);
                }
            }
        }
    }

    // Attempt counts of 100 and above carry the detail flag
    public static final boolean updateDetailFlag(FailureImpl failure, Boolean flagValue) {
        // A null flag only reports the state. TRUE adds 100 if it is absent, so 3 becomes 103 and
        // true is returned. FALSE removes 100 if it is present and returns whether the count is
        // still at least 100, so 103 becomes 3 and false is returned.
        if (failure == null) {
            return false;
        }
        boolean z = true;
        boolean originalHasFlag = failure.attempts >= 100;
        if (flagValue == null) {
            return originalHasFlag;
        }
        if (flagValue.equals(Boolean.TRUE)) {
            if (!originalHasFlag) {
                failure.attempts += 100;
            }
        } else {
            if (originalHasFlag) {
                failure.attempts -= 100;
            }
            if (failure.attempts < 100) {
                z = false;
            }
        }
        return z;
    }

    /**
     * Only a FailureImpl whose codes have a primary key on a local tier counts; other failures and
     * a null codes reference give false.
     */
    public static final boolean isLocal(Failure failure) {
        FailureImpl impl;
        if (failure instanceof FailureImpl) {
            impl = (FailureImpl) failure;
        } else {
            impl = null;
        }
        if (impl != null) {
            TraceRef traceRef = impl.codes;
            if (traceRef != null && traceRef.primary.tier.getLocal()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches recursively: a FailureImpl matches on its detailed code or its error, a
     * FailureException on its failure or cause, and a plain exception on its cause. An Outcome
     * matches on its failure and a failed kotlin Result on its exception; null and any other type
     * never match.
     */
    public static final boolean hasCode(Object value, int code) {
        if (value == null) {
            return false;
        }
        if (value instanceof FailureImpl) {
            FailureImpl failure = (FailureImpl) value;
            Integer failureCode = failure.getDetailedCode();
            if ((failureCode == null || failureCode.intValue() != code) && !hasCode(failure.getError(), code)) {
                return false;
            }
        } else if (value instanceof FailureException) {
            FailureException exception = (FailureException) value;
            if (!hasCode(exception.getFailure(), code) && !hasCode(exception.getCause(), code)) {
                return false;
            }
        } else if (value instanceof Exception) {
            Exception exception = (Exception) value;
            // Stops when there is no cause or the exception is its own cause, which would
            // otherwise recurse without end.
            if (exception.getCause() == null || value == exception.getCause()) {
                return false;
            }
            return hasCode(exception.getCause(), code);
        } else if (value instanceof Outcome) {
            return FailureUtil.hasFailureCode(((Outcome) value).getFailure(), code);
        } else {
            if (!(value instanceof kotlin.Result.Failure)) {
                return false;
            }
            Throwable cause = ((kotlin.Result.Failure) value).exception;
            if (cause == null || !hasCode(cause, code)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tries firstCode, then each additional code in order, returning on the first match; an empty
     * varargs list checks only firstCode.
     */
    public static final boolean hasAnyCode(Object value, int firstCode, int... additionalCodes) {
        if (hasCode(value, firstCode)) {
            return true;
        }
        int length = additionalCodes.length;
        int i = 0;
        while (true) {
            if (i < length) {
                if (hasCode(value, additionalCodes[i])) {
                    return true;
                }
                i++;
            } else {
                return false;
            }
        }
    }
}
