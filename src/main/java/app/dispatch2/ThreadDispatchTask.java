/*
 * Decides how a dispatched callback runs once it reaches the handler, starting from whether the
 * current thread is on the handler's looper. With a stats holder whose thread naming is off, it
 * records the wait phase and warns on an unexpected thread. It then runs the delegate inline with
 * Dispatcher's current handler and id set. Otherwise it wraps the same work in a DispatchTask4 and
 * passes it to Formatter2.runNamed under a built thread name. On the inline path and inside
 * DispatchTask4, the delegate call ends by reporting Dispatcher's pending state through
 * raiseSuppressed.
 */
package app.dispatch2;

import android.os.Handler;
import app.logging.TaggedLogger;
import logging.ExtendedLogger;
import logging2.LogMessage;
import format.Formatter2;

public final class ThreadDispatchTask extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final Handler handler;
    public final AsyncHandler stats;
    public final int id;
    public final RequestImpl parent;
    public final long startTime;
    public final boolean isSync;
    public final kotlin.jvm.internal.Lambda delegate;

    public ThreadDispatchTask(Handler handler, AsyncHandler stats, int id, RequestImpl parent, long startTime, boolean isSync, kotlin.jvm.functions.Function0 function) {
        super(0);
        this.handler = handler;
        this.stats = stats;
        this.id = id;
        this.parent = parent;
        this.startTime = startTime;
        this.isSync = isSync;
        this.delegate = (kotlin.jvm.internal.Lambda) function;
    }

    @Override
    public final Object invoke() {

        // True means the code is off the handler's looper; this one value feeds the warning, the
        // wait record and the thread-name suffix.
        boolean waitTime = !Dispatcher.isOnLooper(handler);

        // The inline path requires a non-null stats holder, so the later getWaitStats call needs
        // no null check; a null stats always takes the named-thread path.
        if ((stats != null) && !stats.getThreadNaming()) {

            Boolean clientResumed = Dispatcher.isClientResumed();
            CallbackRecord record = new CallbackRecord(id, startTime, clientResumed, waitTime);

            TaggedLogger activeLogger = Dispatcher.getActiveLogger();

            // Callbacks marked isSync never warn; the others warn only when waitTime is true.
            boolean warnWait = !isSync && waitTime;

            if (activeLogger != null) {
                ExtendedLogger extendedLogger = activeLogger.logger;
                if (warnWait && extendedLogger.isEnabled(5)) {
                    Thread activeThread = Thread.currentThread();
                    String message = handler + " - " + activeThread.getName() + ": " + CallbackIdFormatter.formatter.format(id, true);
                    LogMessage logMessage = extendedLogger.errorWith(new IllegalStateException(message), "Dispatch callback on unexpected thread: %s", new Object[]{message});
                    if (logMessage != null) {
                        activeLogger.withSpan(extendedLogger.getTagName(), 5, logMessage);
                    } else {
                        if (logMessage != null) {
                            activeLogger.logAt(5, logMessage, extendedLogger.getTagName());
                        }
                    }
                }
            }

            // waitPhase
            if (parent != null) {
                parent.waitPhase.add(record);
            }

            stats.getWaitStats().add(record);

            Dispatcher.currentHandler.set(handler);
            // The handler and id slots are set only for the duration of the delegate call and are
            // cleared on both exits below.
            Dispatcher.currentId.set(id);

            try {

                ((kotlin.jvm.functions.Function0) delegate).invoke();

            } catch (Throwable callbackFail) {
                Dispatcher.currentHandler.remove();
                Dispatcher.currentId.remove();

                kotlin.Pair errorPair = Dispatcher.takePendingState();
                Throwable error = (Throwable) errorPair.getFirst();
                boolean b = (boolean) (Boolean) errorPair.getSecond();

                // Cleanup order matches the success path: clear the slots, report the pending
                // state, then rethrow the original throwable.
                Dispatcher.raiseSuppressed(id, error, b);

                throw callbackFail;
            }

            Dispatcher.currentHandler.remove();
            Dispatcher.currentId.remove();

            kotlin.Pair errorPair = Dispatcher.takePendingState();
            Dispatcher.raiseSuppressed(id, (Throwable) errorPair.getFirst(), (Boolean) errorPair.getSecond());

        } else {

            // run the callback under a named thread; a trailing "!" marks a call off the expected looper
            String direction = parent == null ? String.valueOf(id) : (id + "-" + parent.info);

            // The direction passed to runNamed is the id alone without a parent, or the id, a
            // hyphen and parent.info with one, so id 7 with info x gives 7-x.
            String name = stats != null ? stats.getName() : null;
            // Falls back to "renbeza-thread" when stats or its name is null; off the looper this
            // becomes "renbeza-thread!".
            String name2 = name != null ? name : "renbeza-thread";

            // With stats named pool this yields pool on the looper and pool! off it.
            String name3 = !waitTime ? "" : "!";
            String threadName = name2.concat(name3);

            // isSync becomes DispatchTask4's direct flag, and DispatchTask4 repeats the wait
            // record, warning and delegate call inside runNamed; stats may be null here, and
            // DispatchTask4 checks for that.
            Formatter2.runNamed(direction, threadName, new DispatchTask4(id, startTime, waitTime, isSync, parent, stats, handler, (kotlin.jvm.functions.Function0) delegate));
        }

        return kotlin.Unit.INSTANCE;
    }
}
