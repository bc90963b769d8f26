package app.model;

import app.dispatch2.ActionRunner;
import app.dispatch2.ClientCapabilities;
import app.dispatch2.RequestRecord;
import app.transaction.SupportUtils;
import app.dispatch2.RenbezaUtils;
import app.dispatch2.RequestDispatcher;
import app.logging.LogOffloader;
import io.renbeza.client.Privileges;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import kotlin.Lazy;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.functions.Function5;
import kotlin.jvm.internal.Lambda;

/**
 * Several small client callbacks in one class; kind picks the body.
 * <ul>
 * <li>kind 3, owner a LogOffloader: the offload task; it offloads the log files (*.log) of the
 * offloader's log folder, oldest name first, from where the progress file says.</li>
 * <li>made from a Function3 (kind -1): a TimedValue.readAge callback that hands the age, the value
 * and the count to that function.</li>
 * <li>kinds 4 (config manager) and 13 (transaction manager): the privilege selector (onStart) of an
 * action config whose action names several privileges, invoked with the ActionRunner. Kind 4 is
 * GetStore's: a plain lookup needs CONFIG, selecting a store by an id an admin privilege (the first
 * one granted, remote first). Kind 13 is ProcessPendingTransaction's: the first one granted of its
 * privileges, in their declared order. None granted gives null (refused by the privilege check).</li>
 * <li>kind 14 (client): the cancel check of the transaction manager's processed requests (the
 * factory of its request view, RequestRecord.getCancellable): a transaction stays cancellable while
 * the cancellation interval of the current capabilities, plus 10 s, has not passed since it started
 * (the window in which RenbezaTransactionManager.findCachedBatch offers the latest request).</li>
 * </ul>
 */
public final class ClientLambda extends Lambda implements Function0, Function1, Function5 {

    public final int kind;
    public final Object owner;

    public ClientLambda(int kind, Object owner) {
        super(kind == 3 ? 0 : 1);
        this.kind = kind;
        this.owner = owner;
    }

    public ClientLambda(Function3 readAge) {
        super(5);
        this.kind = -1;
        this.owner = readAge;
    }

    @Override
    public Object invoke() {
        if (kind != 3) {
            throw new UnsupportedOperationException("ClientLambda kind " + kind);
        }
        LogOffloader offloader = (LogOffloader) owner;
        if (offloader.getDisposed()) {
            return Unit.INSTANCE;
        }
        File dir = (File) ((Lazy) offloader.logDir).getValue();
        File[] found = dir != null ? dir.listFiles((parent, name) -> name.endsWith(".log")) : null;
        ArrayList files = new ArrayList();
        if (found != null) {
            // The file names carry their creation date, so name order is age order.
            Arrays.sort(found);
            files.addAll(Arrays.asList(found));
        }
        offloader.offloadFrom(offloader.readProgress(files), files);
        return Unit.INSTANCE;
    }

    @Override
    public Object invoke(Object value) {
        if (kind == 4) {
            Object[] args = ((ActionRunner) value).arguments;
            if (args[0] == null && args[1] == null) {
                return Privileges.CONFIG;
            }
            return RenbezaUtils.firstGranted(((RequestDispatcher) owner).client, Privileges.CONFIG_ADMIN_REMOTE, Privileges.CONFIG_ADMIN);
        }
        if (kind == 14) {
            ClientCapabilities capabilities = SupportUtils.getCapabilities();
            return capabilities != null
                    && ((RequestRecord) value).completed + capabilities.cancellationInterval + 10_000L > System.currentTimeMillis();
        }
        if (kind == 13) {
            return RenbezaUtils.firstGranted(((RequestDispatcher) owner).client, Privileges.GET_TRANSACTIONS_REMOTE, Privileges.PURCHASE, Privileges.REFUND);
        }
        throw new UnsupportedOperationException("ClientLambda kind " + kind);
    }

    /**
     * readAge passes the timed value, its time stamp, its age, the value and the count; the
     * wrapped function takes the age, the value and the count.
     */
    @Override
    public Object invoke(Object timed, Object time, Object age, Object value, Object count) {
        return ((Function3) owner).invoke(age, value, count);
    }

}
