package keys;

import app.ipc.MessageKey;

/**
 * Message keys of the requests that ask about or act on a running request.
 */
public final class StatusKeys {
    public static final MessageKey CANCEL_REQUEST = new MessageKey(11, 0);
    public static final MessageKey ABORT_REQUEST = new MessageKey(12, 0);
    public static final MessageKey PROCESS_REQUEST = new MessageKey(13, 0);
    public static final MessageKey STATUS_REQUEST = new MessageKey(14, 0);

    private StatusKeys() {
    }
}
