/*
 * Groups two-argument checks on chunk batches and pending requests; kind selects the branch, and
 * the constants fix it for each use. Kind 0, which TimedValue.updateUnchecked passes, always
 * answers false, so a different old value is always replaced.
 */
package client.internal;

import app.dispatch2.PendingRequest;

import kotlin.jvm.functions.Function2;

import io.renbeza.client.RequestState;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import keys.StatusKeys;

import kotlin.jvm.internal.Lambda;

import app.ipc.MessageKey;
import app.ipc.ChunkBatch;

public final class StateCheck extends Lambda implements Function2 {

    public static final StateCheck FALSE_CHECK = new StateCheck(2, 1);
    public static final StateCheck FLAG_CHECK = new StateCheck(2, 2);
    public static final StateCheck RETRY_CHECK = new StateCheck(2, 3);
    public static final StateCheck STATE_CHECK = new StateCheck(2, 4);

    public final int kind;

    public StateCheck(int arity, int kind) {
        super(arity);
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        switch (kind) {
            case 0: return Boolean.FALSE;
            case 1: {
                // True for anything that is not a chunk batch, and true for a batch only when its
                // range is the last.
                return !(p2 instanceof ChunkBatch) || ((ChunkBatch) p2).range.last;
            }
            case 2: {
                return Boolean.FALSE;
            }
            case 3: {
                PendingRequest request = (PendingRequest) p1;
                int count = ((Number) p2).intValue();
                TimeUnit unit = TimeUnit.MINUTES;
                int flags;
                // Requests older than 15 minutes get just flag 2. Younger ones get 1 while no
                // result is set and 2 when count is at least 64, so no result and count 70 give 3.
                if (unit.convert(System.currentTimeMillis() - request.startedAt, TimeUnit.MILLISECONDS) >= 15L) {
                    flags = 2;
                } else {
                    flags = request.result == null ? 1 : 0;
                    if (count >= 64) flags |= 2;
                }
                return flags;
            }
            default: {
                PendingRequest req = (PendingRequest) p1;
                RequestState state = req.state;
                int level;
                // Requests still CREATED or NOT_PROCESSED give 0. Otherwise cancel and abort keys
                // give 3, the process key gives 3 while PROCESSING and 2 otherwise, the status key
                // gives 2 while PROCESSING or SUCCEEDED, and other keys give 0.
                if (state != RequestState.CREATED && state != RequestState.NOT_PROCESSED) {
                    MessageKey key = req.source.messageKey;
                    if (Objects.equals(key, StatusKeys.CANCEL_REQUEST) || Objects.equals(key, StatusKeys.ABORT_REQUEST)) {
                        level = 3;
                    } else if (Objects.equals(key, StatusKeys.PROCESS_REQUEST)) {
                        level = state == RequestState.PROCESSING ? 3 : 2;
                    } else if (Objects.equals(key, StatusKeys.STATUS_REQUEST)
                            && (state == RequestState.PROCESSING || state == RequestState.SUCCEEDED)) {
                        level = 2;
                    } else {
                        level = 0;
                    }
                } else {
                    level = 0;
                }
                return level;
            }
        }
    }
}
