/*
 * Decides, from a store entry's age, its previous capability node and a failure count, whether a
 * quarantine is still in force. If it is, it builds a fresh node describing it. The duration grows
 * with the count, and an entry at least that old yields null. Otherwise a new failure is built
 * with error code 250, at least 200 attempts and a descriptive message, then wrapped with the
 * previous node and the best capabilities available.
 */
package app.dispatch2;

import io.renbeza.client.Failure;
import io.renbeza.client.FailureException;
import io.renbeza.client.FailureUtil;
import io.renbeza.client.Tier;

import app.bundle.BundleHelper;
import app.transaction2.ClientConnector;
import factory.ClientFactory;
import kotlin.jvm.functions.Function3;
import pool.ObjectPool;
import kotlin.jvm.internal.Lambda;
import app.transaction.SupportUtils;

import java.util.concurrent.TimeUnit;

public final class QuarantineComputer extends Lambda implements Function3 {
    /**
     * Code used to build the local code info of the quarantine failure.
     */
    public final int code;

    public QuarantineComputer(int code, QuarantineManager quarantineManager) {
        super(3);
        this.code = code;
    }

    @Override
    public Object invoke(Object arg1, Object arg2, Object arg3) {
        // Age of the stored entry, compared directly with the duration in minutes;
        // computeQuarantine reads the store with TimeUnit.MINUTES.
        long l = ((Number) arg1).longValue();
        CapabilityNode capabilityNode = (CapabilityNode) arg2;
        int n = ((Number) arg3).intValue();
        ClientCapabilities clientCapabilities = null;
        QuarantineManager quarantineManager = QuarantineManager.INSTANCE;
        TimeUnit timeUnit = TimeUnit.MINUTES;
        // quarantine lasts half the failure count in minutes, between 1 and 30
        int n2 = n / 2;
        if (n2 < 1) {
            n2 = 1;
        }
        // Converting minutes to minutes leaves the value unchanged, so duration is the clamped
        // half-count: n=5 gives 2, n=0 or 1 gives 1, and n=80 gives 30.
        long duration = timeUnit.convert(n2 > 30 ? 30L : (long) n2, timeUnit);
        // An entry as old as the duration or older has expired; for example, age 2 with duration 2
        // returns null.
        if (l >= duration) return null;
        FailureImpl failure = capabilityNode != null ? capabilityNode.descriptor : null;
        // The root cause of the previous failure supplies the last failure message and the nested
        // exception.
        Failure rootCause = FailureUtil.rootCause(failure);
        FailureImpl failureImpl = rootCause instanceof FailureImpl ? (FailureImpl) rootCause : null;
        String string = "quarantined for " + duration + "m (" + n + ")";
        if (failureImpl != null) {
            String message = failureImpl.message;
            if (message != null) {
                string = string + " - last failure: " + message;
            }
        }
        TierKey tierKey = Failures2.newErrorInfo(250);
        int code = this.code;
        Integer boxedCode = code;
        Tier tier = Tier.LOCAL;
        // Code info falls back in order: the boxed local code, then a negated remote code from the
        // root cause, then a second try with the plain int code.
        TierKey tierKey2 = Failures2.newCodeInfo(boxedCode, tier);
        if (tierKey2 == null) {
            tierKey2 = failureImpl != null ? BundleHelper.negateRemoteCode(failureImpl) : null;
            if (tierKey2 == null) {
                tierKey2 = Failures2.newCodeInfo(code, tier);
            }
        }
        Tier origin;
        if (failure == null || (origin = failure.origin) == null) {
            origin = tier;
        }
        // Attempts are raised to at least 200, so the result always meets the threshold that
        // enforceQuarantine checks.
        int attempts = failure != null ? failure.attempts : 200;
        if (attempts < 200) {
            attempts = 200;
        }
        FailureException failureException = failureImpl != null ? failureImpl.asFailureException(null) : null;
        FailureImpl failureImpl2 = new FailureImpl(null, null, tierKey, tierKey2, attempts, origin, null, string, failureException, null, 6415);
        ClientCapabilities clientCapabilities2;
        // Capabilities come from the previous node's chain, otherwise from SupportUtils when a
        // client with a client manager exists, and stay null if neither is available.
        if (capabilityNode != null && (clientCapabilities2 = capabilityNode.findCapabilities()) != null) {
            clientCapabilities = clientCapabilities2;
        } else {
            RenbezaClient renbezaClient = ClientFactory.client;
            if (renbezaClient != null && renbezaClient.getClientManager() != null) {
                ObjectPool pool = ClientConnector.pool;
                clientCapabilities = SupportUtils.getCapabilities();
            }
        }
        return new CapabilityNode(failureImpl2, clientCapabilities, capabilityNode);
    }
}
