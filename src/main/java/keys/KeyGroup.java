package keys;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The section keys of a message (the companion of KeyGroupHolder). The default section, the
 * transaction, must be present in every message.
 */
public final class KeyGroup {
    public static final BundleKey defaultKey = MessageKeys.transaction;
    public static final BundleKey payloadKey = MessageKeys.payload;
    // The reply value of a request travels in the payload section.
    public static final BundleKey secondaryKey = MessageKeys.payload;
    public static final BundleKey posDataKey = MessageKeys.posData;
    public static final Set allKeys;

    static {
        LinkedHashSet keys = new LinkedHashSet();
        keys.add(MessageKeys.transaction);
        keys.add(MessageKeys.failure);
        keys.add(MessageKeys.posData);
        keys.add(MessageKeys.payload);
        allKeys = Collections.unmodifiableSet(keys);
    }
}
