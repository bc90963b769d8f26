/*
 * Collects the parts of one outgoing message in mutable fields: request, options, runner, payload,
 * failure, posData and reply source. It turns them, once only, into an ActionContextImpl for a
 * target connection. build assembles a LinkedHashMap of section bundles in the order transaction,
 * failure, posData, payload, skipping any that are null. The message either replies within an
 * existing source message, reusing its version, correlation id, key and offset, or starts a new
 * one. A new message uses this builder's key and version and the target's next sequence number.
 */
package app.transaction2;

import android.os.PersistableBundle;

import messaging.MessageFactory;
import app.context.ActionContextImpl;
import app.bundle.BundleHelper;
import app.dispatch2.ActionRunner;
import app.dispatch2.FailureImpl;
import app.dispatch2.RequestImpl;
import app.dispatch2.RequestOptionsImpl;
import app.ipc.BundleSource;
import app.ipc.MessageKey;
import app.ipc.ConfigOptions;
import app.ipc.RequestInfo;
import app.ipc.DirectedOffset;
import app.ipc.Version;
import kotlin.Pair;
import java.util.LinkedHashMap;
import keys.BundleKey;
import keys.MessageKeys;
import keys.MessageTypes;
import keys.ValueKeys;

public final class RequestBuilder {
    /**
     * Set by the first build; any later build throws.
     */
    public boolean built;
    public RequestImpl request;
    public String sessionId;
    /**
     * Holds what setLockLevel(1, true) returned for the request's options.
     */
    public RequestOptionsImpl options;
    public ActionRunner runner;
    public Object payload;
    public FailureImpl error;
    public PersistableBundle posData;
    public BundleSource source;
    public RequestInfo context;
    public final TransactionBundles bundles;
    public final BundleFactory factory;
    public MessageKey key;
    public final Version version;

    public RequestBuilder(TransactionBundles bundles, FailureBundleCodec codec, BundleFactory factory,
            MessageKey key, Version version) {
        this.bundles = bundles;
        this.factory = factory;
        this.key = key;
        this.version = version;
    }

    /**
     * Only the bundle assembly runs under the builder's lock; creating the ActionContextImpl
     * afterwards reads source, key and version without it.
     */
    public final ActionContextImpl build(ClientConnection target) {
        String hostSessionId = target.client.sessionId;
        LinkedHashMap map;
        synchronized (this) {
            if (built) {
                // Thrown before any field changes, so the first build's state stays as it was.
                throw new FailureImpl(null, null, null, 310, null, 0, null, "already built", null, 3567)
                        .asFailureException(this.request);
            }
            // A non-null session id from the target's client replaces any id set earlier; a null
            // one keeps the current value.
            if (hostSessionId != null) {
                sessionId = hostSessionId;
            }
            // Marked built before assembly, so if a later step throws, the builder still counts as
            // built and cannot be retried.
            built = true;
            BundleKey transactionKey = MessageKeys.transaction;
            TransactionBundles bundles = this.bundles;
            String currentSessionId = sessionId;
            RequestInfo info = resolveContext();
            RequestImpl request = this.request;
            RequestOptionsImpl options = this.options;
            MessageKey key = this.key;
            // Status code that buildRequestBundle turns into a name. It is 3 (FAILED) whenever a
            // failure is set, even over the key, and 2 (ACK) for a key whose major matches ACK or
            // ACK_REPLY. Otherwise it is 1 (SUCCEEDED). For example, an ACK key together with an
            // error gives 3.
            int status;
            if (error != null) {
                status = 3;
            } else if (key != null && key.major == MessageTypes.ACK.major) {
                status = 2;
            } else if (key != null && key.major == MessageTypes.ACK_REPLY.major) {
                status = 2;
            } else {
                status = 1;
            }
            // Fixed order: transaction, failure, posData. LinkedHashMap keeps that order and null
            // bundles are left out, so a message with no failure and no posData starts with the
            // transaction entry alone.
            Pair[] entries = new Pair[3];
            // A fresh bundle is filled by buildRequestBundle and returned as the transaction
            // section.
            PersistableBundle transactionBundle = bundles.buildRequestBundle(currentSessionId, info, request, options,
                    status, new PersistableBundle(), version);
            entries[0] = new Pair(transactionKey, transactionBundle);
            PersistableBundle failureBundle = FailureBundleCodec.toBundle(error);
            entries[1] = new Pair(MessageKeys.failure, failureBundle);
            PersistableBundle posData = this.posData;
            entries[2] = new Pair(MessageKeys.posData, posData);
            map = new LinkedHashMap<>(3);
            for (int index = 0; index < 3; index++) {
                Pair entry = entries[index];
                BundleKey entryKey = (BundleKey) entry.getFirst();
                PersistableBundle entryBundle = (PersistableBundle) entry.getSecond();
                if (entryBundle != null) {
                    map.put(entryKey, entryBundle);
                }
            }
            ActionRunner runner = this.runner;
            PersistableBundle payloadBundle;
            // With a runner, the payload bundle comes only from the factory, and there is none
            // when the factory is null. Without a runner, a non-null payload is stored as a single
            // value under ValueKeys.value.
            if (runner != null) {
                BundleFactory factory = this.factory;
                if (factory != null) {
                    payloadBundle = factory.buildPayload(this.key, runner, this.payload, version);
                } else {
                    payloadBundle = null;
                }
            } else {
                Object payload = this.payload;
                if (payload != null) {
                    payloadBundle = new PersistableBundle();
                    BundleHelper.putValue(payloadBundle, ValueKeys.value, payload);
                } else {
                    payloadBundle = null;
                }
            }
            // Added after the three fixed sections, so it is always the last key when present.
            if (payloadBundle != null) {
                map.put(MessageKeys.payload, payloadBundle);
            }
        }
        // The source must be an ActionContextImpl, or the cast below throws.
        BundleSource source = this.source;
        if (source != null) {
            // Reply within the context of the source message
            MessageFactory contextFactory = target.requestState;
            ActionContextImpl original = (ActionContextImpl) source;
            Version replyVersion = original.version;
            String correlationId = original.correlationId;
            int flags = contextFactory.computeFlags(replyVersion, map, 0);
            MessageKey replyKey = original.key;
            // Reuses the source's offset number with the direction flag true, whereas new messages
            // use false.
            int sequenceId = original.offset.offset;
            DirectedOffset sequence = new DirectedOffset(sequenceId, true);
            ConfigOptions route = contextFactory.route(replyKey);
            return new ActionContextImpl(flags, replyVersion, "msg", correlationId, replyKey, sequence, route, map, null);
        }
        MessageFactory contextFactory = target.requestState;
        MessageKey key = this.key;
        Version version = this.version;
        int flags = contextFactory.computeFlags(version, map, 0);
        // Each new message takes the next value of the target's shared counter, so messages built
        // for one connection get distinct, increasing ids.
        int sequenceId = contextFactory.sequence.incrementAndGet();
        DirectedOffset sequence = new DirectedOffset(sequenceId, false);
        ConfigOptions route = contextFactory.route(key);
        // New messages carry no correlation id.
        return new ActionContextImpl(flags, version, "msg", null, key, sequence, route, map, null);
    }

    /**
     * value must be non-null. runner and posData are replaced on every call, so values set earlier
     * are lost. posData is read from the request's own options, not from the copy returned by
     * setLockLevel.
     */
    public final void setRequest(RequestImpl value) {
        this.request = value;
        runner = value.config;
        RequestOptionsImpl options = value.getOptions();
        this.options = options != null ? options.setLockLevel(1, true) : null;
        posData = options != null ? options.getPosData() : null;
    }

    /**
     * Returns the first available of the explicit context field, the request's info and the
     * options' request info, or null when none exists.
     */
    public final RequestInfo resolveContext() {
        RequestInfo context = this.context;
        if (context == null) {
            RequestImpl request = this.request;
            if (request != null) {
                context = request.info;
            } else {
                context = null;
            }
            if (context == null) {
                RequestOptionsImpl options = this.options;
                if (options != null) {
                    return options.getRequestInfo();
                }
                return null;
            }
        }
        return context;
    }
}
