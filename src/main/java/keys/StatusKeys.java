package keys;

import app.ipc.MessageKey;

/**
 * The transaction keys that StateCheck's latest-request check (STATE_CHECK, RenbezaTransactionManager.findCachedBatch)
 * tells apart: payments and refunds can be cancelled, a pending transaction being processed too,
 * and a cancellation under way or done ends the search.
 */
public final class StatusKeys {
    public static final MessageKey CANCEL_REQUEST = MessageIds.PAYMENT;
    public static final MessageKey ABORT_REQUEST = MessageIds.REFUND;
    public static final MessageKey PROCESS_REQUEST = MessageIds.PROCESS_PENDING;
    public static final MessageKey STATUS_REQUEST = MessageIds.CANCELLATION;

    private StatusKeys() {
    }
}
