package app.model;

import app.logging.LogOffloader;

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
 * <li>kinds 4 (config manager), 13 (transaction manager) and 14 (client): the start hook of an
 * action config and the result factory of a request view. Nothing calls these yet, and their
 * bodies are not known: invoking them fails.</li>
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
