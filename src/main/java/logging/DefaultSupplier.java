package logging;

import android.os.Looper;

import app.dispatch2.TrackedHandler;
import app.dispatch2.Versions;
import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import loglevel.LogLevelValue;

/**
 * Shared suppliers without state, one body per kind.
 */
public final class DefaultSupplier extends Lambda implements Function0 {
    /** The clock of a logger without server time: no synchronized time, and the device time. */
    public static final DefaultSupplier CLOCK = new DefaultSupplier(0);
    /** Makes the shared level value of TaggedLogger. */
    public static final DefaultSupplier OBJECT_FACTORY = new DefaultSupplier(1);
    /** The version of this SDK: the newest version it knows. */
    public static final DefaultSupplier CALLER = new DefaultSupplier(2);
    /** The id of the main thread. */
    public static final DefaultSupplier THREAD = new DefaultSupplier(3);
    /** The handler of the main thread. */
    public static final DefaultSupplier FORMAT = new DefaultSupplier(4);

    public final int kind;

    public DefaultSupplier(int kind) {
        super(0);
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                return new Pair(null, System.currentTimeMillis());
            case 1:
                return new LogLevelValue();
            case 2:
                return Versions.V1_9_11;
            case 3:
                return Looper.getMainLooper().getThread().getId();
            default:
                return new TrackedHandler(Looper.getMainLooper(), "main", false, false);
        }
    }
}
