package messaging;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.PersistableBundle;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import app.context.ActionContextImpl;
import app.ipc.BundleSource;
import app.ipc.ConfigOptions;
import app.ipc.MessageKey;
import app.ipc.Version;
import app.transaction2.ApplicationModule;
import keys.BundleKey;
import keys.DefaultPresets;
import keys.KeyGroup;
import logging.ExtendedLogger;

/**
 * The protocol state of one connection: the versions that it speaks, the version agreed on, the
 * sequence of its messages, and the mapping between messages and android.os.Message.
 */
public final class MessageFactory {
    public final ApplicationModule module;
    public final ExtendedLogger logger;
    public final Set supportedVersions;
    // The version in use: the highest supported one until the connect reply agrees on another.
    public Version version;
    public final AtomicInteger sequence;
    public final Map routes;

    public MessageFactory(ApplicationModule module, Set supportedVersions) {
        this.module = module;
        this.logger = module.log;
        this.supportedVersions = Collections.unmodifiableSet(new LinkedHashSet(supportedVersions));
        this.version = (Version) Collections.max(supportedVersions);
        this.sequence = new AtomicInteger();
        // Pings are tagged and quiet: they do not count as traffic of the connection.
        this.routes = Collections.singletonMap(DefaultPresets.pingKey, new ConfigOptions("ping", true, 2));
    }

    /**
     * The flags of a message: the flags given, plus 4 when it lacks the default section.
     */
    public final int validate(Version version, Map data, int flags) {
        return data.get(KeyGroup.defaultKey) == null ? flags | 4 : flags;
    }

    public final int computeFlags(Version version, Map data, int flags) {
        return validate(version, data, flags);
    }

    /**
     * The route config of a message key (compared without its minor), or null.
     */
    public final ConfigOptions resolveNames(MessageKey key) {
        return key != null ? (ConfigOptions) routes.get(MessageKey.withMinor(key, 0)) : null;
    }

    public final ConfigOptions route(MessageKey key) {
        return resolveNames(key);
    }

    /**
     * what carries the key (major above the low byte, minor in it), arg1 the version (major in the
     * high half, minor in the low one), arg2 the offset (negative for a reply), and the data each
     * section as a PersistableBundle under its name.
     */
    public final Message build(BundleSource request, Messenger replyTo) {
        ActionContextImpl context = (ActionContextImpl) request;
        Message message = Message.obtain();
        message.what = context.key.major << 8 | context.key.minor & 0xFF;
        message.arg1 = context.version.major << 16 | context.version.minor & 0xFFFF;
        message.arg2 = context.offset.inclusive ? -context.offset.offset : context.offset.offset;
        Bundle data = new Bundle();
        for (Object entry : context.data.entrySet()) {
            Map.Entry section = (Map.Entry) entry;
            data.putParcelable(((BundleKey) section.getKey()).name, (PersistableBundle) section.getValue());
        }
        message.setData(data);
        message.replyTo = replyTo;
        return message;
    }

    public final String toString() {
        return "v" + version + " " + supportedVersions + " #" + sequence.get();
    }
}
