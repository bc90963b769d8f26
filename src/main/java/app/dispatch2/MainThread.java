/*
 * Names the main thread and posts delayed work through a lazily created handler. The mainHandler
 * value is read by ThreadSnapshot as a number and compared with thread ids. schedule wraps the
 * call in a DeferredTask and returns that task only when posting succeeds.
 */
package app.dispatch2;

import android.os.Handler;
import client.internal.DeferredTask;
import client.internal.Named;
import logging.DefaultSupplier;
import logging.ExtendedLogger;

public final class MainThread implements Named {
    public static final MainThread instance = new MainThread();
    public static final Object mainHandler = kotlin.LazyKt.lazy(kotlin.LazyThreadSafetyMode.PUBLICATION, DefaultSupplier.THREAD);
    public static final kotlin.Lazy handlerHolder;

    static {
        DefaultSupplier format = DefaultSupplier.FORMAT;
        handlerHolder = kotlin.LazyKt.lazy(format);
    }

    public static DeferredTask schedule(Long delay, ExtendedLogger logger, String tag, kotlin.jvm.functions.Function0 call) {
        // A null or negative delay, or a post the handler refuses, gives null; a delay of 0 is
        // still posted.
        if (delay != null && delay >= 0L) {
            Handler handler = (TrackedHandler) handlerHolder.getValue();
            long delayMillis = delay;
            DeferredTask task = new DeferredTask(handler, logger, call, tag);
            if (handler.postDelayed(task, delayMillis)) {
                return task;
            }
        }
        return null;
    }

    @Override
    public final String getName() {
        return "main";
    }

    @Override
    public final String toString() {
        return "main";
    }
}
