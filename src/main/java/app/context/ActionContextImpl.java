package app.context;

import android.os.BaseBundle;
import android.os.Messenger;
import android.os.PersistableBundle;

import java.util.Collections;
import java.util.Map;

import app.bundle.BundleHelper;
import app.ipc.ConfigOptions;
import app.ipc.DirectedOffset;
import app.ipc.MessageKey;
import app.ipc.RequestInfo;
import app.ipc.Version;
import keys.ActionContext;
import keys.BundleKey;
import keys.KeyGroup;
import keys.PayloadKeys;
import keys.TransactionSections;
import logging.OptionalLimits;

/**
 * One message of the messenger protocol, received or about to be sent: its key, protocol
 * version, sequence offset (inclusive for replies), route config and keyed sections.
 */
public final class ActionContextImpl implements ActionContext, OptionalLimits {
    // Validation flags: 0 for a well-formed message (see MessageFactory.validate).
    public final int status;
    public final Version version;
    // "msg" for messages of this side, "remote" for received ones.
    public final String tag;
    public final String correlationId;
    public final MessageKey key;
    public final DirectedOffset offset;
    public final ConfigOptions config;
    public final Map data;
    // The messenger that a received message asks to be answered on.
    public final Messenger callback;
    // What kind of message this is, from its offset.
    public final Flags flags;

    /**
     * broadcast: a message of its own (non-inclusive offset), not a reply to another message.
     */
    public static final class Flags {
        public final boolean broadcast;

        public Flags(boolean broadcast) {
            this.broadcast = broadcast;
        }
    }

    public ActionContextImpl(int status, Version version, String tag, String correlationId, MessageKey key,
            DirectedOffset offset, ConfigOptions config, Map data, Messenger callback) {
        this.status = status;
        this.version = version;
        this.tag = tag;
        this.correlationId = correlationId;
        this.key = key;
        this.offset = offset;
        this.config = config;
        this.data = data != null ? Collections.unmodifiableMap(data) : Collections.emptyMap();
        this.callback = callback;
        this.flags = new Flags(offset == null || !offset.inclusive);
    }

    public final PersistableBundle bundleFor(BundleKey key) {
        Object bundle = data.get(key);
        return bundle instanceof PersistableBundle ? (PersistableBundle) bundle : null;
    }

    /**
     * The transaction section, which every message carries.
     */
    public final PersistableBundle toBundle() {
        return bundleFor(KeyGroup.defaultKey);
    }

    public final BaseBundle getBundle() {
        return toBundle();
    }

    /**
     * The request info in the request section of the transaction, or null when the message names
     * no request.
     */
    public final RequestInfo requestInfo() {
        PersistableBundle transaction = toBundle();
        if (transaction == null) {
            return null;
        }
        return RequestInfo.fromBundle((PersistableBundle) BundleHelper.getValue(transaction, TransactionSections.request));
    }

    public final Integer getMinCount() {
        return config != null ? config.getMinCount() : null;
    }

    public final String getName() {
        return key + ":" + offset;
    }

    /**
     * The key, offset, version, origin and the names of the sections present, e.g.
     * "0-32:5=> v1.9 msg [transaction, payload]".
     */
    public final String describe() {
        StringBuilder sections = new StringBuilder();
        for (Object section : data.keySet()) {
            if (sections.length() > 0) {
                sections.append(", ");
            }
            sections.append(((BundleKey) section).name);
        }
        return key + ":" + offset + " v" + version + " " + tag + (status != 0 ? " !" + status : "")
                + " [" + sections + "]";
    }

    public final String toString() {
        return describe();
    }
}
