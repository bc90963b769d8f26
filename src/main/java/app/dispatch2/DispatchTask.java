/*
 * Runs one failure callback on an Action or a FailureHandler and records how it went. invoke skips
 * a target that is a disposed LogSink. Otherwise it marks callback type 110 as in progress on the
 * request and calls onFailure with the stored dispatcher and failure. A finally block then builds
 * a CallbackRecord, feeds it to the request's exec phase and the owner's exec stats, and passes
 * any error to Dispatcher.raiseSuppressed. Errors thrown by the callback travel through
 * Dispatcher's pending state instead of propagating directly.
 */
package app.dispatch2;

import client.internal.Disposable;
import app.logging.TaggedLogger;
import io.renbeza.client.Action;
import io.renbeza.client.FailureHandler;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import logging.ExtendedLogger;
import logging2.LogMessage;

import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * Dispatches a failure to an action or a failure handler.
 */
public final class DispatchTask
    extends Lambda<Unit>
    implements Function0<Unit> {

  /**
   * Selects the cast in invoke: 0 and 1 call the target as an Action, and any other value calls it
   * as a FailureHandler.
   */
  public final int kind;
  public final Object target;
  public final RequestImpl request;
  public final boolean inline;
  public final AsyncHandler owner;
  public final String label;
  public final RequestDispatcher failure;
  public final FailureImpl response;

  public DispatchTask(Action target, RequestImpl request, boolean inline, AsyncHandler owner, String label,
               RequestDispatcher failure, FailureImpl response, int kind) {
    super(0);
    this.kind = kind;
    this.target = target;
    this.request = request;
    this.inline = inline;
    this.owner = owner;
    this.label = label;
    this.failure = failure;
    this.response = response;
  }

  /**
   * Fixes kind at 2, so invoke treats the target as a FailureHandler.
   */
  public DispatchTask(FailureHandler target, RequestImpl request, boolean inline, AsyncHandler owner, String label,
               RequestDispatcher failure, FailureImpl response) {
    super(0);
    this.kind = 2;
    this.target = target;
    this.request = request;
    this.inline = inline;
    this.owner = owner;
    this.label = label;
    this.failure = failure;
    this.response = response;
  }

  @Override
  public Unit invoke() {
    // callback type
    Integer type = 110;
    Object target = this.target;
    Disposable disposable = target instanceof LogSink ? (LogSink) target : null;
    // A disposed sink is reported at level 5 with a new IllegalStateException, and nothing is
    // recorded in the request stats or the owner stats.
    if (disposable != null && disposable.getDisposed()) {
      // log and exit
      TaggedLogger log = Dispatcher.getActiveLogger();
      if (log != null) {
        ExtendedLogger logger = log.logger;
        if (logger.isEnabled(5)) {
          LogMessage entry = logger.errorWith(new IllegalStateException("!dispatch: " + this.label + " ~ " + target),
              "Cannot dispatch, disposed: %s ~ %s", this.label, target);
          if (entry != null) {
            log.withSpan(logger.getTagName(), 5, entry);
          } else if (entry != null) {
            log.logAt(5, entry, logger.getTagName());
          }
        }
      }
      return Unit.INSTANCE;
    }
    RequestImpl request = this.request;
    if (request != null) {
      ConcurrentLinkedDeque deque = request.callbacks;
      if (deque != null) {
        // The type stays in the deque while the callback runs and is removed again in the finally
        // block.
        deque.add(type);
      }
    }
    long timestamp = System.currentTimeMillis();
    // dispatch the target, kinds 0 and 1 are actions, others failure handlers
    try {
      if (this.kind == 0 || this.kind == 1) {
        ((Action) target).onFailure(this.failure, null, this.response);
      } else {
        ((FailureHandler) target).onFailure(this.failure, null, this.response);
      }
    } catch (Throwable x) {
      // keep the error pending until the record is captured
      Dispatcher.setPendingState(new Pair<>(x, Boolean.FALSE));
    } finally {
      Pair<?, ?> resumeState = Dispatcher.takePendingState();
      Throwable error = (Throwable) resumeState.getFirst();
      boolean resumed = (Boolean) resumeState.getSecond();
      // capture the record
      CallbackRecord record = new CallbackRecord(type, timestamp, "exec", Boolean.valueOf(Dispatcher.isClientResumed()), this.inline, error);
      // update stats ...
      if (request != null) {
        request.execPhase.record(record);
        // no longer in progress
        request.callbacks.remove(type);
      }
      AsyncHandler owner = this.owner;
      if (owner != null) {
        owner.getExecStats().record(record);
      }
      // raise
      Dispatcher.raiseSuppressed(type, error, resumed);
    }
    return Unit.INSTANCE;
  }

}
