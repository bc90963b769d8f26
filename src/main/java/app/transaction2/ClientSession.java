/*
 * Holds the per-dispatcher state that request sending needs: the dispatcher, its bundle factory,
 * logger, an id, a marshaller and a shared connector. The constructor gets or creates the
 * connector and registers a MessageFunction for this session in ClientConnector.cache, under the
 * id, while holding ClientConnector.LOCK. The connection and result handlers in this package reach
 * the factory, marshaller and connector through these fields. Before they call the factory's
 * createRequest, they call the static prepareBundle to split a reply bundle into its payload and
 * an optional decoded failure.
 */
package app.transaction2;

import android.os.PersistableBundle;

import app.bundle.BundleHelper;
import app.context.ActionContextImpl;
import app.dispatch2.FailureImpl;
import app.dispatch2.RequestDispatcher;
import app.dispatch2.MessageFunction;
import app.dispatch2.RenbezaClient;
import app.ipc.BundleSource;
import app.ipc.Version;
import app.logging.TaggedLogger;
import app.transaction.SupportUtils;
import app.transaction.TransactionMarshaller;
import format.Formatter2;

import keys.BundleKey;
import keys.KeyGroup;
import keys.PayloadKeys;
import keys.PresetHolder;

import kotlin.Pair;

public final class ClientSession {
    public final RequestDispatcher client;
    public final BundleFactory connector;
    public final RenbezaClient config;
    public final TaggedLogger log;
    public final int clientId;
    public final TransactionMarshaller pipeline;
    public final ClientConnector handle;

    public ClientSession(RequestDispatcher dispatcher, BundleFactory connector) {
        this.client = dispatcher;
        this.connector = connector;
        this.config = dispatcher.client;
        this.log = this.config.getLog();
        // The dispatcher's dispatch limit doubles as this session's id and is the key under which
        // the entry is put into ClientConnector.cache below.
        this.clientId = dispatcher.getDispatchLimit();
        // One factory fills all three marshaller slots, and handlers later cast primary, secondary
        // and tertiary to TransactionBundles, FailureBundleCodec and BundleFactory, so the factory
        // passed in must implement all three types.
        this.pipeline = new TransactionMarshaller(connector, connector, connector, 11);
        MessageFunction entry = new MessageFunction(2, this);
        ClientConnector connection;
        // Connector lookup and cache registration share ClientConnector.LOCK, so code holding that
        // lock sees neither step or both.
        synchronized (ClientConnector.LOCK) {
            connection = SupportUtils.getOrCreateConnector(this.config, this.pipeline);
            ClientConnector.cache.put(this.clientId, entry);
        }
        // The connector's currentSession() is what RequestCompletion and ExecuteResultHandler
        // consult for the live connection, which can differ from the connection a reply arrived
        // on.
        this.handle = connection;
    }

    /**
     * Returns the payload bundle of a preset request key together with a failure decoded from its source bundle,
     * when the options bundle asks for one; both are null for other keys.
     */
    public static Pair prepareBundle(ClientSession $this, ClientConnection session, BundleSource requestKey) {
        BundleFactory connector = $this.connector;
        FailureImpl failure = null;
        if (requestKey instanceof PresetHolder) {
            PresetHolder presetHolder = (PresetHolder) requestKey;
            // A preset without a key skips failure decoding but still returns its payload bundle
            // below.
            if (presetHolder.getKey() != null) {
                PersistableBundle bundle = (PersistableBundle) BundleHelper.getValue(requestKey.toBundle(), PayloadKeys.optionsKey);
                Version version = ((ActionContextImpl) requestKey).version;
                // Only status code 1 in the options bundle triggers decoding the source bundle,
                // using the connected component's package name and resolved target.
                if (connector.readStatusCode(bundle) == 1) {
                    PersistableBundle bundle2 = (PersistableBundle) BundleHelper.getValue(requestKey.toBundle(), PayloadKeys.sourceKey);
                    // The casts to ActionContextImpl here and below require every PresetHolder
                    // source to also be an ActionContextImpl.
                    failure = connector.fromBundle(connector.parseResponse(bundle2, version, session.component.getPackageName(), session.resolveTarget()), presetHolder.getKey(), version);
                }
            }
            BundleKey payloadKey = KeyGroup.payloadKey;
            PersistableBundle bundle = ((ActionContextImpl) presetHolder).bundleFor(payloadKey);
            return new Pair(bundle, failure);
        }
        // Callers pass this (null, null) pair straight on to createRequest as its bundle and
        // failure arguments.
        return new Pair(null, null);
    }

    @Override
    public final String toString() {
        // Describes the session by the dispatcher's label and the id.
        return Formatter2.describe(this, new Object[]{this.client.label, this.clientId}, false);
    }
}
