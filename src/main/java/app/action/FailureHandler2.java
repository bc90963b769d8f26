/*
 * Handles the two-argument completions of several client operations, with kind choosing how the
 * three captured objects are read. Kind 0 forwards a store match to a ClientCallbackTask. Kind 1
 * reports a connection result, with its capabilities and a failure, to a caller callback. Kind 2
 * relaunches a ping result under the pinger's lock. Any other kind logs the outcome of an abort,
 * then aborts the request on the session's client.
 */
package app.action;

import app.dispatch.ClientCallbackTask;
import app.dispatch2.RequestImpl;
import io.renbeza.client.CallerCallback;
import app.dispatch2.CapabilityNode;
import app.dispatch2.ClientCapabilities;
import app.dispatch2.FailureImpl;
import app.dispatch2.MatchKey;
import factory.ClientFactory;
import app.ipc.BundleSource;
import app.logging.TaggedLogger;
import app.model.StoreImpl;
import app.transaction2.ClientConnection;
import app.transaction2.ClientConnector;
import app.transaction2.ClientSession;
import app.transaction2.PingRequest;
import app.transaction2.Pinger;
import kotlin.jvm.internal.Lambda;
import runtime.Objects2;
import client.internal.SimpleName;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import logging.ExtendedLogger;
import logging2.LogMessage;
import format.Formatter2;

import io.renbeza.client.FailureException;

public final class FailureHandler2 extends Lambda implements Function2 {
    /**
     * Decides the meaning of owner, subject and detail, which each case below casts to different
     * types.
     */
    public final int kind;
    public final Object owner;
    public final Object subject;
    public final Object detail;

    public FailureHandler2(Object owner, Object subject, Object detail, int kind) {
        super(2);
        this.kind = kind;
        this.owner = owner;
        this.subject = subject;
        this.detail = detail;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        FailureImpl failure = null;
        boolean acknowledged = false;
        switch (this.kind) {
            case 0: {
                MatchKey matchKey = (MatchKey) first;
                // The store argument is not forwarded; the sink gets the subject request, the
                // bundle source from detail, 0, the match key and the request's POS data, with a
                // null extra and a false loyalty flag.
                StoreImpl store = (StoreImpl) second;
                ((ClientCallbackTask) this.owner).invoke((RequestImpl) this.subject, (BundleSource) this.detail,
                        0, matchKey, ((RequestImpl) this.subject).getOptions().getPosData(), null, Boolean.FALSE);
                return Unit.INSTANCE;
            }
            case 1: {
                ClientConnection connection = (ClientConnection) first;
                Exception error = (Exception) second;
                ClientCapabilities capabilities;
                // A null connection yields null capabilities, which are still passed to the node
                // and the callback.
                if (connection != null) {
                    capabilities = connection.capabilities;
                } else {
                    capabilities = null;
                }
                CapabilityNode node = (CapabilityNode) this.owner;
                FailureImpl nodeFailure;
                // With a node present, the connector learns of the node's failure before the
                // capabilities are pushed to the node, and that node failure then takes precedence
                // over the error argument.
                if (node != null) {
                    nodeFailure = node.descriptor;
                    ClientConnector connector = (ClientConnector) this.detail;
                    FailureException exception = nodeFailure.asFailureException(null);
                    connector.handleFailure(exception,
                            (exception != null ? exception.getFailure() : ClientFactory.toFailure(exception, null, null))
                                    .getOrigin(),
                            false);
                    node.propagateCapabilities(capabilities);
                } else {
                    nodeFailure = null;
                }
                CallerCallback callback = (CallerCallback) this.subject;
                // The failure is the node descriptor if there is a node, else the error converted
                // by ClientFactory.toFailure, else null; for example, no node and an IOException
                // give that exception's converted failure.
                if (nodeFailure == null) {
                    if (error != null) {
                        failure = ClientFactory.toFailure(error, null, null);
                    }
                } else {
                    failure = nodeFailure;
                }
                callback.invoke(capabilities, failure);
                return Unit.INSTANCE;
            }
            case 2: {
                FailureException exception = (FailureException) second;
                Pinger pinger = (Pinger) this.owner;
                SimpleName lock = pinger.string;
                PingRequest ping = (PingRequest) this.subject;
                String error = (String) this.detail;
                // The pinger's lock object is held while it is also passed to Formatter2.launch,
                // so the CallbackDispatcher in mode 7 starts under the lock with the ping, the
                // error string, the first argument and the exception.
                synchronized (lock) {
                    Formatter2.launch(lock, null, new CallbackDispatcher(pinger, ping, error, first, exception, 7), 5);
                }
                return Unit.INSTANCE;
            }
            default: {
                FailureException exception = (FailureException) second;
                RequestImpl req = (RequestImpl) this.subject;
                ClientSession session = (ClientSession) this.owner;
                TaggedLogger log = session.log;
                FailureImpl abortFailure = (FailureImpl) this.detail;
                String message = abortFailure.message;
                // first is read as three states: TRUE means the abort was acknowledged and logs a
                // warning at level 4, FALSE logs at level 5, and anything else, such as null, logs
                // the exception at level 6.
                if (Objects2.areEqual(first, Boolean.TRUE)) {
                    if (log != null) {
                        ExtendedLogger logger = log.logger;
                        if (logger.isEnabled(4)) {
                            LogMessage msg = logger.warnWith("Abort acknowledged: %s -> (%d, %s)", req,
                                    abortFailure.getDetailedCode(), message);
                            if (msg != null) {
                                log.withSpan(logger.getTagName(), 4, msg);
                            } else if (msg != null) {
                                log.logAt(4, msg, logger.getTagName());
                            }
                        }
                    }
                    acknowledged = true;
                } else if (Objects2.areEqual(first, Boolean.FALSE)) {
                    if (log != null) {
                        log.logWith(5, "Cannot abort: %s -> (%d, %s)", req, abortFailure.getDetailedCode(), message);
                    }
                } else if (log != null) {
                    log.logThrowable(6, exception, "Cannot abort: %s -> (%d, %s)", req,
                            abortFailure.getDetailedCode(), message);
                }
                // Only an acknowledged abort passes the captured abort failure; otherwise the
                // local failure, still null in this branch, is passed.
                session.client.abortLocked(req, acknowledged ? abortFailure : failure);
                return Unit.INSTANCE;
            }
        }
    }
}
