package app.ipc;

import kotlin.jvm.functions.Function0;

/**
 * Runs a task posted to a handler. Kind 2 runs it on the handler's thread as posted.
 */
public final class HandlerLambda implements Runnable {
    public final Object task;
    public final Object handler;
    public final int kind;

    public HandlerLambda(Object task, Object handler, int kind) {
        this.task = task;
        this.handler = handler;
        this.kind = kind;
    }

    public final void run() {
        ((Function0) task).invoke();
    }
}
