package keys;

import app.ipc.MessageKey;

/**
 * Message types of the protocol itself; only the major part is compared.
 */
public final class MessageTypes {
    public static final MessageKey ACK = new MessageKey(1, 0);
    public static final MessageKey ACK_REPLY = new MessageKey(2, 0);

    private MessageTypes() {
    }
}
