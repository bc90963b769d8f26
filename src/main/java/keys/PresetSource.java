package keys;

import app.ipc.MessageKey;

/**
 * The message key of the connect handshake.
 */
public final class PresetSource {
    public static final MessageKey DEFAULT = new MessageKey(15, 0);

    private PresetSource() {
    }
}
