/*
 * A LooperHandler that runs posted Runnables on an Executor instead of on its looper thread.
 * dispatchMessage hands each callback to the executor. When the executor rejects a callback, it
 * runs it inline and then closes; once shutdown has cleared the executor, it just closes. A
 * shut-down ExecutorService also makes the handler report itself disposed.
 */
package app.dispatch2;

import android.os.Looper;
import android.os.Message;

import app.logging.TaggedLogger;
import logging.ExtendedLogger;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

public final class ExecutorHandler extends LooperHandler {

    /**
     * When true, shutdown also calls shutdownNow on an ExecutorService executor; otherwise the
     * executor is left running.
     */
    public final boolean shutdownExecutor;
    public Executor executor;
    public final boolean singleThreaded;

    @Override
    public final boolean getDisposed() {
        boolean z;
        if (!super.getDisposed()) {
            Executor executor = this.executor;
            ExecutorService executorService = executor instanceof ExecutorService ? (ExecutorService) executor : null;
            // A plain Executor or a null one is never treated as shut down, so only super decides
            // for those.
            if (!(executorService != null ? executorService.isShutdown() : false)) {
                z = false;
                return z;
            }
        }
        z = true;
        return z;
    }

    @Override
    public final void dispatchMessage(Message message) {
        Runnable callback = message.getCallback();
        // Plain Messages without a callback are logged and dropped.
        if (callback == null) {
            ExtendedLogger log = getLog();
            if (log != null) {
                ((TaggedLogger) log).logMessage(6, "Executor handler can only dispatch runnables, not messages: %s -> %s", new Object[]{message, this});
            }
        } else {
            Executor executor = this.executor;
            if (executor != null) {
                try {
                    executor.execute(callback);
                    return;
                } catch (RejectedExecutionException e2) {
                    ExtendedLogger log2 = getLog();
                    if (log2 != null) {
                        ((TaggedLogger) log2).logFull(6, e2, "Executor handler dispatch exception: %s", new Object[]{this});
                    }
                    // run the rejected callback on the calling thread instead
                    try {
                        // Exceptions from the callback are logged so that close still runs.
                        callback.run();
                    } catch (Throwable t) {
                        if (log2 != null) {
                            ((TaggedLogger) log2).logFull(6, t, "Executor handler callback exception: %s", new Object[]{this});
                        }
                    }
                    // Closing follows the inline run, so the rejected callback still executes
                    // once.
                    this.close();
                    return;
                }
            }
            // Reached only when executor is null, which shutdown leaves behind; the callback is
            // then dropped and the handler closed.
            this.close();
        }
    }

    @Override // app.dispatch2.ThreadHandler
    public final boolean shutdown(boolean force) {
        // Executor teardown runs only when the base shutdown reports success.
        if (!super.shutdown(force)) {
            return false;
        }
        if (this.shutdownExecutor) {
            Executor executor = this.executor;
            ExecutorService executorService = executor instanceof ExecutorService ? (ExecutorService) executor : null;
            if (executorService != null) {
                executorService.shutdownNow();
            }
        }
        // Clearing the executor sends every later dispatch to the close path.
        this.executor = null;
        return true;
    }

    @Override // app.dispatch2.ThreadHandler
    public final boolean hasPendingWork() {
        // True only when the handler is live and the caller is not on its looper thread.
        return !getDisposed() && !kotlin.jvm.internal.Intrinsics.areEqual(getLooper(), Looper.myLooper());
    }

    @Override // app.dispatch2.ThreadHandler
    public final boolean isStarted() {
        return this.singleThreaded;
    }

    public ExecutorHandler(Executor executor, String name, boolean autoStart, boolean shutdownExecutor) {
        super(name, autoStart);
        this.shutdownExecutor = shutdownExecutor;
        this.executor = executor;
        boolean z3 = false;
        ExecutorService executorService = executor instanceof ExecutorService ? (ExecutorService) executor : null;
        ThreadPoolExecutor threadPoolExecutor = executorService instanceof ThreadPoolExecutor ? (ThreadPoolExecutor) executorService : null;
        // Only a ThreadPoolExecutor capped at one thread counts as single-threaded; any other
        // executor, even one that runs on one thread, reports false from isStarted.
        if (threadPoolExecutor != null && threadPoolExecutor.getMaximumPoolSize() == 1) {
            z3 = true;
        }
        this.singleThreaded = z3;
    }
}
