package format;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import client.internal.ServerTime;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import kotlin.Triple;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * Small helpers shared across the SDK: the toString text of an object, time stamps, running a task
 * under a thread name, posting to a handler, and a few checks and resource reads.
 */
public final class Formatter2 {
    private Formatter2() {
    }

    /** Prefix, separator and postfix of a collection printed in a log line. */
    public static final Triple defaultSeparator = new Triple("[", ", ", "]");

    // ---- toString text -------------------------------------------------------------------

    /**
     * The toString text of obj: its name (the class's simple name when none is given), a "!" when
     * flagged (a warning, a failure, a dead thread), then the values in brackets:
     * "Store[12; Main street]", "Failure![410; ...]".
     */
    public static String describe(Object obj, String name, Object[] values, boolean flagged) {
        StringBuilder text = new StringBuilder(name != null ? name : nameOf(obj));
        if (flagged) {
            text.append('!');
        }
        text.append('[');
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                if (i > 0) {
                    text.append("; ");
                }
                text.append(valueText(values[i]));
            }
        }
        return text.append(']').toString();
    }

    public static String describe(Object obj, Object[] values, boolean flagged) {
        return describe(obj, null, values, flagged);
    }

    public static String format(Object obj, String name, Object[] values, boolean flagged) {
        return describe(obj, name, values, flagged);
    }

    /** As describe, with label (when not null) after the name: "Name:label[...]". */
    public static String format(Object obj, String name, Object label, Object[] values, boolean flagged) {
        String base = name != null ? name : nameOf(obj);
        return describe(obj, label != null ? base + ":" + label : base, values, flagged);
    }

    public static String format(Object obj, Object[] values, boolean flagged) {
        return describe(obj, null, values, flagged);
    }

    public static String formatMessage(Object obj, String name, Object[] values, boolean flagged) {
        return describe(obj, name, values, flagged);
    }

    public static String formatNamed(Object obj, String name, Object[] values, boolean flagged) {
        return describe(obj, name, values, flagged);
    }

    public static String describeNamed(Object obj, String name, Object[] values, boolean flagged) {
        return describe(obj, name, values, flagged);
    }

    public static String formatFields(Object obj, String name, Object[] values, boolean flagged) {
        return describe(obj, name, values, flagged);
    }

    public static String toDebugString(Object obj, Object[] values, boolean flagged) {
        return describe(obj, null, values, flagged);
    }

    public static String formatObjects(Object obj, Object[] values, boolean flagged) {
        return describe(obj, null, values, flagged);
    }

    public static String formatObject(Object obj, Object[] values, boolean flagged) {
        return describe(obj, null, values, flagged);
    }

    /** The request extras of a bundle (Request.toString(bundle)): flagged when they are too old. */
    public static String formatExtras(Object bundle, Object[] values, boolean flagged) {
        return describe(bundle, null, values, flagged);
    }

    private static String nameOf(Object obj) {
        if (obj == null) {
            return "null";
        }
        String name = obj.getClass().getSimpleName();
        return name.isEmpty() ? obj.getClass().getName() : name;
    }

    private static String valueText(Object value) {
        if (value instanceof Object[]) {
            return Arrays.deepToString((Object[]) value);
        }
        if (value instanceof int[]) {
            return Arrays.toString((int[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.toString((long[]) value);
        }
        if (value instanceof byte[]) {
            return Arrays.toString((byte[]) value);
        }
        return String.valueOf(value);
    }

    // ---- time stamps ---------------------------------------------------------------------

    /** The time in ISO form, UTC ("2024-05-01T12:00:00.000Z"). */
    public static String formatTime(long time) {
        SimpleDateFormat format = ServerTime.ISO_FORMAT;
        synchronized (format) {
            return format.format(new Date(time));
        }
    }

    public static String formatUtc(long time) {
        return formatTime(time);
    }

    public static String formatTimestamp(long time) {
        return formatTime(time);
    }

    // ---- running tasks -------------------------------------------------------------------

    /**
     * Runs the task (a Function0 or a Runnable) on the current thread, renamed for the task's
     * duration to name followed by the id in brackets ("renbeza-thread![10-abc]").
     */
    public static void runNamed(String id, String name, Object task) {
        Thread thread = Thread.currentThread();
        String previous = thread.getName();
        thread.setName(name + "[" + id + "]");
        try {
            invoke(task);
        } finally {
            thread.setName(previous);
        }
    }

    public static void execute(String id, String name, Object task) {
        runNamed(id, name, task);
    }

    public static void dispatch(String id, String name, Object task) {
        runNamed(id, name, task);
    }

    public static void startThread(String id, String name, Object task) {
        runNamed(id, name, task);
    }

    public static void schedule(String id, String name, Object task) {
        runNamed(id, name, task);
    }

    /**
     * Runs the block for owner, whose lock the caller holds, and returns the block's result. The
     * context and the defaults mask of the call add nothing.
     */
    public static Object run(Object owner, Object context, Object block, int defaults) {
        return invoke(block);
    }

    public static Object evaluate(Object owner, Object context, Object block, int defaults) {
        return invoke(block);
    }

    public static Object withLock(Object owner, Object context, Object block, int defaults) {
        return invoke(block);
    }

    public static Object runLocked(Object owner, Object context, Object block, int defaults) {
        return invoke(block);
    }

    public static Object findRequest(Object owner, Object context, Object block, int defaults) {
        return invoke(block);
    }

    /**
     * Runs the block under owner's lock: a channel's send and the record of its pending reply,
     * which the channel's thread looks up (client.internal.HandlerFactory) under the same lock.
     */
    public static Object guarded(Object owner, Object context, Object block, int defaults) {
        synchronized (owner) {
            return invoke(block);
        }
    }

    public static Object launch(Object owner, Object context, Object block, int defaults) {
        // a coroutine body (scope, continuation) that never suspends, such as app.send.SendBlock, runs at once
        return block instanceof Function2 ? ((Function2) block).invoke(owner, null) : invoke(block);
    }

    public static Object invokeNamed(Object owner, Object context, Object block, int defaults) {
        return invoke(block);
    }

    public static Object dispatch(Object owner, Object context, Object block, int defaults) {
        return invoke(block);
    }

    private static Object invoke(Object task) {
        if (task instanceof Function0) {
            return ((Function0) task).invoke();
        }
        ((Runnable) task).run();
        return kotlin.Unit.INSTANCE;
    }

    /**
     * Posts the task (a Function0 or a Runnable) to the handler after delay ms. Returns the posted
     * Runnable, or null when the handler's looper is quitting and nothing was posted.
     */
    public static Runnable schedule(Handler handler, long delay, Object task, int defaults) {
        Runnable runnable = task instanceof Runnable ? (Runnable) task : () -> invoke(task);
        return handler.postDelayed(runnable, delay) ? runnable : null;
    }

    public static Runnable postTask(Handler handler, long delay, Object task, int defaults) {
        return schedule(handler, delay, task, defaults);
    }

    // ---- threads and classes -------------------------------------------------------------

    /** The thread behind source: a thread itself, or the thread of a handler or looper. */
    public static Thread threadOf(Object source) {
        if (source instanceof Thread) {
            return (Thread) source;
        }
        if (source instanceof Handler) {
            return ((Handler) source).getLooper().getThread();
        }
        if (source instanceof Looper) {
            return ((Looper) source).getThread();
        }
        throw new IllegalArgumentException("no thread: " + source);
    }

    public static Class classOf(Object obj) {
        return obj.getClass();
    }

    // ---- checks and resources ------------------------------------------------------------

    /** Throws IllegalArgumentException with message unless condition holds. */
    public static void checkArgument(String message, boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /** Returns value; a negative value throws IllegalArgumentException. */
    public static int checkNonNegative(int value) {
        if (value < 0) {
            throw new IllegalArgumentException("value must be non-negative: " + value);
        }
        return value;
    }

    /**
     * The colour list at index of the attributes: the resource it names, else the value it holds
     * (null when it holds none).
     */
    public static ColorStateList getColorStateList(Context context, TypedArray attributes, int index) {
        if (attributes.hasValue(index)) {
            int resId = attributes.getResourceId(index, 0);
            if (resId != 0) {
                ColorStateList list = context.getColorStateList(resId);
                if (list != null) {
                    return list;
                }
            }
        }
        return attributes.getColorStateList(index);
    }
}
