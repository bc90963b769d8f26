package keys;

import app.ipc.MessageKey;

/**
 * Message keys of the transaction actions (Messages is their companion).
 */
public final class MessageIds {
    public static final MessageKey PAYMENT = new MessageKey(32, 0);
    public static final MessageKey REFUND = new MessageKey(33, 0);
    public static final MessageKey CANCELLATION = new MessageKey(34, 0);
    public static final MessageKey LOYALTY = new MessageKey(35, 0);
    // Sent by the app during a loyalty payment; a message of the app goes to the receiver that its minor
    // names (app.dispatch2.MessageFunction): the transaction manager's, its dispatch limit (10).
    public static final MessageKey LOYALTY_TOKEN = new MessageKey(36, 10);
    public static final MessageKey GET_TRANSACTION = new MessageKey(37, 0);
    public static final MessageKey GET_TRANSACTIONS = new MessageKey(38, 0);
    public static final MessageKey GET_RECEIPT = new MessageKey(39, 0);
    public static final MessageKey GET_BATCHES = new MessageKey(40, 0);
    public static final MessageKey PROCESS_PENDING = new MessageKey(41, 0);
    // The client's log lines sent to the Renbeza app; the reply's SharedKeys.anyKey acknowledges them.
    public static final MessageKey OFFLOAD_LOGS = new MessageKey(42, 0);

    private MessageIds() {
    }
}
