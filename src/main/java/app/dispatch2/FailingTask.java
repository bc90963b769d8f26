/*
 * A zero-argument function that adds code 110 to a request's callback deque, runs a body that
 * always throws, and records that failure. Unlike the dispatch tasks, it has no disposal check.
 * Each use of the request is guarded, so a null request skips the deque and tracker. It still
 * records the handler stats and calls raiseSuppressed. The session, dispatcher, failure and time
 * values play no part in invoke.
 */
package app.dispatch2;

import java.util.concurrent.ConcurrentLinkedDeque;

public final class FailingTask extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final RequestImpl request;
    public final boolean flag;
    public final AsyncHandler handler;
    public final String name;
    public final RequestDispatcher dispatcher;
    public final FailureImpl failure;
    public final long time;

    public FailingTask(
            ActionSession session,
            RequestImpl request,
            boolean flag,
            AsyncHandler handler,
            String name,
            ActionSession otherSession,
            RequestDispatcher dispatcher,
            FailureImpl failure,
            ClientCapabilities clientCapabilities,
            long time) {
        super(0);
        this.request = request;
        this.flag = flag;
        this.handler = handler;
        this.name = name;
        this.dispatcher = dispatcher;
        this.failure = failure;
        this.time = time;
    }

    @Override
    public final Object invoke() {
        AsyncHandler handler = this.handler;
        // Boxed so remove(Object) matches the element added here.
        Integer code = 110;
        RequestImpl request = this.request;
        // A null request skips registration; the later tracker writes are guarded the same way.
        if (request != null) {
            ConcurrentLinkedDeque callbacks = request.callbacks;
            if (callbacks != null) {
                callbacks.add(code);
            }
        }
        // Captured before the throw, so the record's time marks the start of execution.
        long currentTimeMillis = System.currentTimeMillis();
        try {
            // Always fails with a NullPointerException, which is recorded below
            throw null;
        } catch (Throwable error) {
            try {
                ThreadLocal current = Dispatcher.currentHandler;
                // Parks the NullPointerException with a FALSE flag so the shared bookkeeping reads
                // it back.
                Dispatcher.setPendingState(new kotlin.Pair(error, Boolean.FALSE));
            } catch (Throwable inner) {
                ThreadLocal current = Dispatcher.currentHandler;
                kotlin.Pair pending = Dispatcher.takePendingState();
                Throwable throwable = (Throwable) pending.getFirst();
                boolean pendingFlag = (Boolean) pending.getSecond();
                CallbackRecord record = new CallbackRecord(110, currentTimeMillis, "exec", Boolean.valueOf(Dispatcher.isClientResumed()), this.flag, throwable);
                // Both the tracker write and the removal need a request; with none, only the
                // handler sees the record.
                if (request != null) {
                    request.execPhase.record(record);
                    request.callbacks.remove(code);
                }
                if (handler != null) {
                    handler.getExecStats().record(record);
                }
                // Receives the flag from the pending pair, after every record is written.
                Dispatcher.raiseSuppressed(110, throwable, pendingFlag);
                throw inner;
            }
            // Takes back the pair stored just above, so the record carries the
            // NullPointerException.
            kotlin.Pair pending = Dispatcher.takePendingState();
            Throwable throwable = (Throwable) pending.getFirst();
            boolean pendingFlag = (Boolean) pending.getSecond();
            CallbackRecord record = new CallbackRecord(110, currentTimeMillis, "exec", Boolean.valueOf(Dispatcher.isClientResumed()), this.flag, throwable);
            if (request != null) {
                request.execPhase.record(record);
                request.callbacks.remove(code);
            }
            if (handler != null) {
                handler.getExecStats().record(record);
            }
            Dispatcher.raiseSuppressed(110, throwable, pendingFlag);
            // The only normal exit: unit is returned after the forced failure has been recorded.
            return kotlin.Unit.INSTANCE;
        }
    }
}
