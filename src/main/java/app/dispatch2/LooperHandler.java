/*
 * Wraps an Android Handler around a dedicated HandlerThread and exposes it as an AsyncHandler. Two
 * lazily created trackers hold wait and exec statistics. sendMessageAtTime closes the handler once
 * it is disposed or once the looper refuses a message. shutdown first asks the interface's own
 * shutdown, and only if that agrees does it quit the thread, drop the reference and clear the
 * queue.
 */
package app.dispatch2;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import client.internal.ClientSupport;
import app.logging.TaggedLogger;
import format.Formatter2;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.jvm.internal.Intrinsics;
import logging.ExtendedLogger;

/**
 * Implements a dispatcher bound to a {@link HandlerThread} and {@link Looper}.
 */
public class LooperHandler
    extends Handler
    implements AsyncHandler {

  public final String name;
  /**
   * Both holders are created in PUBLICATION mode, so concurrent first reads may build more than
   * one tracker, but every reader sees the same published value.
   */
  public final Object execStatsLazy, waitStatsLazy;
  public final boolean reusable;
  public final boolean threadNaming;

  public volatile boolean closed;
  /**
   * shutdown sets this to null, and readers copy it to a local before using it.
   */
  public LoggingHandlerThread thread;

  public LooperHandler(LoggingHandlerThread thread, boolean threadNaming) {
    super(thread.getLooper());
    this.threadNaming = threadNaming;
    this.thread = thread;
    this.name = thread.getName();
    LazyThreadSafetyMode mode = LazyThreadSafetyMode.PUBLICATION;
    this.waitStatsLazy = LazyKt.lazy(mode, () -> new CallbackTracker("wait", 1000L, null, null));
    this.execStatsLazy = LazyKt.lazy(mode, () -> new CallbackTracker("exec", 2000L, null, null));
    this.reusable = true;
  }

  public LooperHandler(String baseName, boolean threadNaming) {
    // Starts a normal-priority thread under the base name, then binds the handler to that thread's
    // looper.
    this(ClientSupport.startThread(Thread.NORM_PRIORITY, baseName), threadNaming);
  }

  @Override
  public final void release() {
    this.closed = true;
  }

  @Override
  public final CallbackTracker getExecStats() {
    return (CallbackTracker) ((Lazy) execStatsLazy).getValue();
  }

  @Override
  public final String getName() {
    return name;
  }

  @Override
  public final Thread getThread() {
    return thread;
  }

  @Override
  public final boolean getThreadNaming() {
    return threadNaming;
  }

  @Override
  public final CallbackTracker getWaitStats() {
    return (CallbackTracker) ((Lazy) waitStatsLazy).getValue();
  }

  @Override
  public boolean shutdown(boolean force) {
    // Returns false without touching the thread when the default shutdown declines.
    if (!AsyncHandler.super.shutdown(force)) {
      return false;
    }
    try {
      HandlerThread thread = this.thread;
      if (thread != null) {
        thread.quit();
      }
      this.thread = null;
      // A null token removes every pending callback and message.
      removeCallbacksAndMessages(null);
    } catch (Exception x) {
      ExtendedLogger log = getLog();
      if (log != null) {
        ((TaggedLogger) log).logFull(6, x, "Handler close raised exception: %s", new Object[]{this});
      }
    }
    return true;
  }

  @Override
  public boolean hasPendingWork() {
    if (getDisposed()) {
      return false;
    }
    HandlerThread thread = this.thread;
    // Compares the thread's looper with the caller's Looper.myLooper(), so the result is true when
    // the call runs on this handler's own thread and the handler is not disposed.
    return Intrinsics.areEqual((thread != null) ? thread.getLooper() : null, Looper.myLooper());
  }

  @Override
  public final boolean isClosed() {
    return closed;
  }

  @Override
  public boolean isStarted() {
    return reusable;
  }

  @Override
  public final boolean sendMessageAtTime(Message msg, long uptimeMillis) {
    if (getDisposed()) {
      close();
      return false;
    }
    // Handler.sendMessageAtTime returns false when the looper is quitting, and the handler then
    // logs and closes itself.
    if (!super.sendMessageAtTime(msg, uptimeMillis)) {
      ExtendedLogger log = getLog();
      if (log != null) {
        ((TaggedLogger) log).logMessage(6, "Handler is dead: %s", new Object[]{this});
      }
      close();
      return false;
    }
    return true;
  }

  @Override
  public final String toString() {
    Thread thread = this.thread;
    return Formatter2.format(this, new Object[]{thread != null ? Long.valueOf(thread.getId()) : null, isStarted()}, false);
  }

}
