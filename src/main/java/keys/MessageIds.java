package keys;

import app.ipc.MessageKey;

/**
 * Message keys of the transaction actions (Messages is their companion). An action's key carries the
 * transaction manager's receiver id (its dispatch limit, 10) as its minor: the app's messages for a
 * request of it (a loyalty token, processing updates) come under it (app.dispatch2.MessageFunction).
 */
public final class MessageIds {
    public static final MessageKey PAYMENT = new MessageKey(32, 10);
    public static final MessageKey REFUND = new MessageKey(33, 10);
    public static final MessageKey CANCELLATION = new MessageKey(34, 10);
    public static final MessageKey LOYALTY = new MessageKey(35, 10);
    // Sent by the app during a loyalty payment; a message of the app goes to the receiver that its minor
    // names (app.dispatch2.MessageFunction): the transaction manager's, its dispatch limit (10).
    public static final MessageKey LOYALTY_TOKEN = new MessageKey(36, 10);
    public static final MessageKey GET_TRANSACTION = new MessageKey(37, 10);
    public static final MessageKey GET_TRANSACTIONS = new MessageKey(38, 10);
    public static final MessageKey GET_RECEIPT = new MessageKey(39, 10);
    public static final MessageKey GET_BATCHES = new MessageKey(40, 10);
    public static final MessageKey PROCESS_PENDING = new MessageKey(41, 10);
    // The client's log lines sent to the Renbeza app; the reply's SharedKeys.anyKey acknowledges them.
    public static final MessageKey OFFLOAD_LOGS = new MessageKey(42, 0);

    private MessageIds() {
    }
}
