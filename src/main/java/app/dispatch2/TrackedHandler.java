/*
 * Handler that runs on another handler's looper. It tags each message it sends with its name and
 * reads wait and execution statistics from lazily built trackers. After release marks it disposed,
 * sends fail and close the handler, and a rejected send closes it too. shutdown first asks
 * AsyncHandler's default. It then ends the looper only if this handler owns it and it is not the
 * main looper, drops the inner handler and thread, and removes messages tagged with its name.
 */
package app.dispatch2;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import format.Formatter2;
import app.logging.TaggedLogger;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import logging.ExtendedLogger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Closeable;

public final class TrackedHandler extends Handler implements AsyncHandler {
    public final String name;
    public final boolean namingThreads;
    public final boolean alive;

    public final Object execStats;

    public final boolean ownsLooper;

    public volatile boolean disposed;

    public @Nullable Handler innerHandler;

    public final boolean onMainThread;

    public final Object waitStats;

    public Thread thread;

    public TrackedHandler(final Looper looper, final String name, final boolean namingThreads, final boolean ownsLooper) {
        // No trackers are passed, so the lazy statistics fall back to new "wait" and "exec"
        // entries.
        this(name, new Handler(looper), namingThreads, ownsLooper, null, null);
    }

    public TrackedHandler(final String name, final @NotNull Handler innerHandler, final boolean namingThreads, final boolean ownsLooper, final @Nullable CallbackTracker waitStats, final @Nullable CallbackTracker execStats) {
        super(innerHandler.getLooper());
        this.name=name;
        this.namingThreads=namingThreads;
        // Wrapping another TrackedHandler is refused; the check runs after super has already read
        // the inner looper.
        if(innerHandler instanceof TrackedHandler) throw new IllegalArgumentException("!"+innerHandler);
        // PUBLICATION mode may run the supplier more than once under concurrent first reads, but
        // every reader sees the same stored value.
        this.waitStats=LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, new StatsSupplier(waitStats, this, 1));
        this.execStats=LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, new StatsSupplier(execStats, this, 0));

        this.innerHandler=innerHandler;
        this.onMainThread=Intrinsics.areEqual(getLooper(), Looper.getMainLooper());
        // A handler on the main looper never owns it, so shutdown can never quit the main looper.
        this.ownsLooper=ownsLooper&&!this.onMainThread;
        this.alive=true;
        // Captured once here; shutdown later sets it to null, after which toString shows no thread
        // id.
        this.thread=getLooper().getThread();
    }

    public final void release() {
        disposed=true;
    }

    public final @Nullable CallbackTracker getExecStats() {
        return (CallbackTracker) ((Lazy) execStats).getValue();
    }

    public final String getName() {
        return this.name;
    }

    public final Thread getThread() {
        return this.thread;
    }

    public final boolean getThreadNaming() {
        return this.namingThreads;
    }

    public final @Nullable CallbackTracker getWaitStats() {
        return (CallbackTracker) ((Lazy) waitStats).getValue();
    }

    public final boolean hasPendingWork() {
        // True only when the calling thread is the one running this handler's looper.
        return Intrinsics.areEqual(this.getLooper(), Looper.myLooper());
    }

    public final boolean isClosed() {
        return disposed;
    }

    public final boolean isStarted() {
        return alive;
    }

    public final boolean sendMessageAtTime(final @NotNull Message msg, final long uptimeMillis) {
        if(this.getDisposed()) {
            this.close();
            return false;
        } else {
            // Overwrites any obj the caller set; this tag lets shutdown remove all of this
            // handler's pending messages by name.
            msg.obj=name;
            // The base call returns false when the looper is exiting, so the handler closes itself
            // and reports failure.
            if(!super.sendMessageAtTime(msg, uptimeMillis)) {
                @Nullable ExtendedLogger log=this.getLog();
                if(log!=null) {
                    ((TaggedLogger) log).logMessage(6, "Handler is dead: %s", this);
                }

                this.close();
                return false;
            } else {
                return true;
            }
        }
    }

    @NotNull public final String toString() {
        Object thisAndState=onMainThread? MainThread.instance : null;
        Thread threadId=this.thread;
        return Formatter2.describe(this, new Object[]
            {thisAndState, threadId!=null? ((Number) threadId.getId()).longValue() : null, alive},
            false);
    }

    public final boolean shutdown(final boolean interrupt) {
        try {
            if(AsyncHandler.super.shutdown(interrupt)) {
                if(ownsLooper) {
                    final Handler inner=innerHandler;
                    // Closing a Closeable inner handler takes the place of quitting; otherwise the
                    // looper is quit directly.
                    @Nullable Closeable looper=inner instanceof Closeable? (Closeable) inner : null;

                    @Nullable Unit h;
                    if(looper!=null) {
                        looper.close();
                        h=Unit.INSTANCE;
                    } else {
                        h=null;
                    }
                    if(h==null) {
                        this.getLooper().quit();
                    }
                }

                innerHandler=null;
                thread=null;
                this.removeCallbacksAndMessages(name);
                return true;
            } else {
                return false;
            }
        } catch(Throwable exception) {
            // Any throwable from shutdown, checked ones included, passes through unchanged instead
            // of being wrapped.
            throw rethrow(exception);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown as it is; the return type
        // only lets callers write "throw".
        throw (T) thrown;
    }
}
