package keys;

import app.ipc.MessageKey;

/**
 * Message keys that every client uses. Several are sent with a minor of their own through
 * MessageKey.withMinor.
 */
public final class DefaultPresets {
    public static final MessageKey pingKey = new MessageKey(3, 0);
    public static final MessageKey disconnect = new MessageKey(4, 0);
    public static final MessageKey preset = new MessageKey(5, 0);
    public static final MessageKey requestIdKey = new MessageKey(6, 0);
    public static final MessageKey processingKey = new MessageKey(7, 0);
    public static final MessageKey processingExtraKey = new MessageKey(8, 0);
    /** The processing updates of a processing action: the key that its runner registers (processingKey). */
    public static final MessageKey PROGRESS = processingKey;
    /** The result of a processing action: the other key that its runner registers (processingExtraKey). */
    public static final MessageKey RESULT = processingExtraKey;

    private DefaultPresets() {
    }
}
