/*
 * Runs once to push the app task of a still-processing request into the background, or to record
 * that the request has gone stale. It needs a current tracked activity and a request in the
 * PROCESSING state. While the request is under 20 minutes old, it aborts the request internally
 * with a reason, then tries to move the activity's task to the back and logs the app task it
 * matched. Older requests are not aborted; an IllegalStateException is logged for them instead.
 */
package app.dispatch2;

import android.app.Activity;
import android.app.ActivityManager;
import android.os.Build;

import io.renbeza.client.RequestState;

import app.ipc.RequestInfo;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import logging.ExtendedLogger;
import kotlin.jvm.internal.Lambda;
import app.holder.StateHolder;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public final class StaleRequestAborter extends Lambda implements Function0 {
    public final RequestDispatcher client;
    public final RequestImpl request;
    public final RequestInfo reason;
    /**
     * Passed through to abortInternal with the abort reason.
     */
    public final int attempt;

    public StaleRequestAborter(RequestDispatcher requestDispatcher, RequestImpl requestImpl, RequestInfo requestInfo, int n) {
        super(0);
        this.client = requestDispatcher;
        this.request = requestImpl;
        this.reason = requestInfo;
        this.attempt = n;
    }

    @Override
    public Object invoke() {
        Activity activity = this.client.client.getClientManager().getTrackedActivity().getCurrentActivity();
        // With no current activity there is no task to move, so the request is left unchanged.
        if (activity == null) return Unit.INSTANCE;
        // Only requests still in PROCESSING are handled.
        if (this.request.state != RequestState.PROCESSING) return Unit.INSTANCE;
        if (!this.request.isOlderThan(20L, TimeUnit.MINUTES)) {
            String string = "must remain in background: " + this.reason;
            // The abort must succeed before the task is moved; if abortInternal returns false
            // nothing else happens.
            if (!this.request.abortInternal(string, true, this.attempt)) return Unit.INSTANCE;
            this.client.log.logWith(5, "Attempting coerced abort, %s -> %s: %s", string, this.request, activity);
            StateHolder clientSetting = this.client.config;
            ExtendedLogger extendedLogger = (ExtendedLogger) clientSetting.secondary;
            try {
                // A finishing activity is logged, and its task is not moved.
                if (activity.isFinishing()) {
                    extendedLogger.logWith(5, "%s__7bed13eaed329e9344b14df8c7b57c904cf556fac5c7c94a1b3e13330179f74a0a6f327d154c736f96a3868a6f317f65__%s__1c004d06630578e7349964ccccdcfdba__%s", string, "__99b3b68bc31189c9ffe3cbfe14924979__", activity);
                    return Unit.INSTANCE;
                }
                // moveTaskToBack(true) moves the task even when this activity is not its root; a
                // false return is logged below.
                if (activity.moveTaskToBack(true)) {
                    // The loop matches this id against taskId from API 29 on and against
                    // persistentId before that; appTask stays null when no task matches.
                    int n = activity.getTaskId();
                    Iterator iterator = clientSetting.getAppTasksSafe(string).iterator();
                    ActivityManager.AppTask appTask;
                    ActivityManager.RecentTaskInfo taskInfo;
                    // find the app task that holds the activity
                    do {
                        if (!iterator.hasNext()) {
                            appTask = null;
                            break;
                        }
                        appTask = (ActivityManager.AppTask) iterator.next();
                        taskInfo = appTask.getTaskInfo();
                    } while (taskInfo == null || (Build.VERSION.SDK_INT >= 29 ? taskInfo.taskId != n
                            : taskInfo.persistentId != n));
                    // The matched task, or null, is described in the log entry together with the
                    // activity.
                    extendedLogger.logWith(4, "%s__8901fab7809f08a243ee09dc5d35d8427fae0fa050842747d2c39c10a2f91a89__%s__1c004d06630578e7349964ccccdcfdba__%s__0ac9a58383cf4c1e2ca3db35edf56e4f__%s", string, "__99b3b68bc31189c9ffe3cbfe14924979__", StateHolder.describeTask(appTask), activity);
                    return Unit.INSTANCE;
                }
                extendedLogger.logWith(5, "%s__e9aeee24fe142d01f66a431ff7844df5513745b1e0d8fdf72561044d9f70373b__%s__1c004d06630578e7349964ccccdcfdba__%s", string, "__99b3b68bc31189c9ffe3cbfe14924979__", activity);
                return Unit.INSTANCE;
            }
            catch (Exception exception) {
                // Any exception from the activity or task calls is logged at level 5 and not
                // rethrown.
                extendedLogger.logErrorMessage(5, exception, "%s__e9aeee24fe142d01f66a431ff7844df5513745b1e0d8fdf72561044d9f70373b__%s__1c004d06630578e7349964ccccdcfdba__%s", string, "__99b3b68bc31189c9ffe3cbfe14924979__", activity);
                return Unit.INSTANCE;
            }
        }
        // Requests older than 20 minutes are not aborted; a stale-request exception is logged at
        // level 6 instead.
        this.client.log.logFull(6, new IllegalStateException("stale after delay: " + this.request), "Ignoring stale request: %s -> %s", this.request, this.client);
        return Unit.INSTANCE;
    }
}
