/*
 * Passes each Message's Runnable callback to a coroutine dispatcher, with the stored context,
 * instead of running it on the looper thread. Callers assign the context and dispatcher fields,
 * and a successful shutdown clears them. If dispatch throws, the callback runs directly on the
 * calling thread, and every path except a successful dispatch ends by closing the handler.
 */
package app.dispatch2;

import android.os.Looper;
import android.os.Message;
import app.logging.TaggedLogger;
import logging.ExtendedLogger;

public final class CoroutineHandler extends LooperHandler {

    /**
     * Both must be non-null for dispatchMessage to hand anything to the dispatcher.
     */
    public kotlin.coroutines.CoroutineContext context;
    public kotlinx.coroutines.CoroutineDispatcher dispatcher;

    @Override
    public final boolean isStarted() {
        return false;
    }

    public CoroutineHandler(String name, boolean fallback) {
        super(name, fallback);
    }

    @Override
    public final void dispatchMessage(Message msg) {
        Runnable callback = msg.getCallback();
        if (callback != null) {
            kotlin.coroutines.CoroutineContext ctx = this.context;
            kotlinx.coroutines.CoroutineDispatcher dispatcher = this.dispatcher;
            // With either field null the callback is never run, and the handler just closes below.
            if (ctx != null && dispatcher != null) {
                try {
                    dispatcher.dispatch(ctx, callback);
                    // Returning here skips close(), so only a successful dispatch leaves the
                    // handler open.
                    return;
                } catch (Exception e) {
                    ExtendedLogger log = this.getLog();
                    if (log != null) {
                        Object[] args = {this};
                        ((TaggedLogger) log).logFull(6, e, "Coroutine handler dispatch exception: %s", args);
                    }

                    // Falls back to running the callback directly.
                    try {
                        // Exceptions from the direct run are logged, and the handler still
                        // closes afterwards; errors are rethrown once it has closed.
                        callback.run();
                    } catch (Throwable t) {
                        if (log != null) {
                            ((TaggedLogger) log).logFull(6, t, "Coroutine handler direct run exception: %s", new Object[]{this});
                        }
                        // Other throwables are only logged before close(); an Error closes the
                        // handler first and then propagates.
                        if (t instanceof Error) {
                            this.close();
                            throw (Error) t;
                        }
                    }
                }
            }
        }

        this.close();
    }

    @Override
    public final boolean shutdown(boolean closeAfter) {
        if (super.shutdown(closeAfter)) {
            this.context = null;
            this.dispatcher = null;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final boolean hasPendingWork() {
        // True only on a live handler queried from a thread whose looper differs from its own.
        return !this.getDisposed() && !kotlin.jvm.internal.Intrinsics.areEqual(this.getLooper(), Looper.myLooper());
    }
}
