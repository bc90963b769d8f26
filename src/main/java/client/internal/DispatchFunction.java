/*
 * Packs many small Kotlin functions into one class: the kind given to the constructor picks which
 * branch of invoke runs, and the shared constants fix kind and arity for each use. The
 * one-argument invoke formats map entries, wraps primitive arrays as lists, cancels requests, sets
 * a receipt tier on transaction options, picks a transaction privilege or reads a data source. The
 * five-argument invoke ignores kind and computes a delay deadline.
 */
package client.internal;

import app.dispatch.Scope;
import app.dispatch2.ActionRunner;
import app.dispatch2.RequestImpl;

import app.transaction.TransactionOptions;

import collections.ArrayUtil;
import kotlin.collections.ArraysKt;

import kotlin.Pair;
import kotlin.Unit;

import data.DataSource;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function5;

import io.renbeza.client.Privileges;
import io.renbeza.client.Tier;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Lambda;

public final class DispatchFunction extends Lambda implements Function1, Function5 {

    public static final DispatchFunction ALWAYS_FALSE = new DispatchFunction(1, 0);
    public static final DispatchFunction BYTES_HOLDER = new DispatchFunction(1, 3);
    public static final DispatchFunction INT_HOLDER = new DispatchFunction(1, 4);
    public static final DispatchFunction CHAR_HOLDER = new DispatchFunction(1, 5);
    public static final DispatchFunction RESET_COMPLETE = new DispatchFunction(1, 6);
    public static final DispatchFunction COMMIT_RECORD = new DispatchFunction(5, 7);
    public static final DispatchFunction SET_LOCAL_TIER = new DispatchFunction(1, 8);
    public static final DispatchFunction GET_TRANSACTIONS_FN = new DispatchFunction(1, 9);
    public static final DispatchFunction SET_REMOTE_TIER = new DispatchFunction(1, 10);
    public static final DispatchFunction SET_LOCAL_TIER_ALT = new DispatchFunction(1, 11);
    public static final DispatchFunction GET_PRIVILEGES = new DispatchFunction(1, 12);
    public static final DispatchFunction CLOSE_CHANNEL = new DispatchFunction(1, 13);
    /**
     * Arity is passed to Lambda and must match the invoke the caller uses: 1 for the one-argument
     * branches, 5 for COMMIT_RECORD.
     */
    public DispatchFunction(int arity, int kind) {
        super(arity);
        this.kind = kind;
    }

    /**
     * Returns the given time plus half the given count in minutes, kept
     * between 1 and 30 minutes, in milliseconds.
     */
    @Override
    public Object invoke(Object p1, Object p2, Object p3, Object p4, Object p5) {
        // Only the second and fifth arguments are read. Time 1000 and count 7 give 3 minutes, so
        // the result is 180000 plus 1000, which is 181000. A count below 2 gets the 1 minute
        // floor, and a count of 60 or more gives the 30 minute cap.
        long time = ((Number) p2).longValue();
        int count = ((Number) p5).intValue();
        TimeUnit unit = TimeUnit.MILLISECONDS;
        int minutes = count / 2;
        if (minutes < 1) minutes = 1;
        return unit.convert(minutes > 30 ? 30 : minutes, TimeUnit.MINUTES) + time;
    }

    public final int kind;

    /**
     * Ignores all three arguments and always builds a kind 1 function, whose invoke returns Unit.
     */
    public DispatchFunction(Scope scope, ArrayList list, int index) {
        super(1);
        this.kind = 1;
    }

    @Override
    public Object invoke(Object p1) {
        switch (kind) {
            case 0: {
                // Expects a map entry whose value is a Pair of a time stamp and an optional value:
                // key a with Pair(5, null) gives "a:5", and with Pair(5, "x") gives "a:5=x".
                Map.Entry mapEntry = (Map.Entry) p1;
                Pair pair = (Pair) mapEntry.getValue();
                long ts = ((Number) pair.getFirst()).longValue();
                Object val2 = pair.getSecond();
                String format = val2 != null ? "=" + val2 : "";
                return mapEntry.getKey() + ":" + ts + format;
            }
            case 1: return Unit.INSTANCE;
            case 2: return Unit.INSTANCE;
            case 3: {
                // Branches 3 to 5 return null instead of throwing when the argument is not the
                // expected array type.
                byte[] bytes = p1 instanceof byte[] ? (byte[]) p1 : null;
                return bytes != null ? ArraysKt.asList(bytes) : null;
            }
            case 4: {
                int[] ints = p1 instanceof int[] ? (int[]) p1 : null;
                return ints != null ? ArraysKt.asList(ints) : null;
            }
            case 5: {
                char[] chars = p1 instanceof char[] ? (char[]) p1 : null;
                return chars != null ? ArrayUtil.asList(chars) : null;
            }
            case 6: {
                RequestImpl request = (RequestImpl) p1;
                request.cancelChild(request);
                return Unit.INSTANCE;
            }
            case 8:
                ((TransactionOptions) p1).setReceipt(Tier.LOCAL);
                return Unit.INSTANCE;
            // Reads the first action argument: the remote tier selects the remote privilege, and
            // anything else selects the plain one.
            case 9: return ((ActionRunner) p1).arguments[0] == Tier.REMOTE ? Privileges.GET_TRANSACTIONS_REMOTE : Privileges.GET_TRANSACTIONS;
            case 10:
                ((TransactionOptions) p1).setReceipt(Tier.REMOTE);
                return Unit.INSTANCE;
            case 11:
                ((TransactionOptions) p1).setReceipt(Tier.LOCAL);
                return Unit.INSTANCE;
            case 12: return ((DataSource) p1).read();
            // Any kind not listed, such as 13 for CLOSE_CHANNEL, reads the data source the same
            // way as kind 12. Kind 7 also lands here, so COMMIT_RECORD must be called through the
            // five-argument invoke.
            default: return ((DataSource) p1).read();
        }
    }
}
