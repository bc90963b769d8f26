/*
 * A no-argument task with two modes, chosen by the constructor used. The first checks the request
 * returned by a POS against the one sent, turns any error into a FailureImpl, lets an optional
 * ResponseTask send the outcome, and returns a status from 0 to 3. The second calls a
 * RequestHandler's onFinal unless the subject is a disposed LogSink, tracking the call in the
 * request's callback deque and recording its timing and error in the request and handler stats.
 */
package app.dispatch2;

import android.os.PersistableBundle;

import factory.ClientFactory;
import io.renbeza.client.Request;
import io.renbeza.client.RequestHandler;
import app.ipc.BundleSource;
import app.ipc.RequestInfo;
import logging.ExtendedLogger;
import app.logging.TaggedLogger;
import logging2.LogMessage;
import app.dispatch.ResponseTask;
import text.Strings;

import java.io.Serializable;
import java.util.concurrent.ConcurrentLinkedDeque;

public final class RequestTask extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
  public final int kind;
  /**
   * Both modes share these fields with different types: executor holds a Request or an
   * AsyncHandler, name a MatchKey or String, handler a BundleSource or RequestHandler, timestamp a
   * ResponseTask or Long, context a PersistableBundle or RequestImpl.
   */
  public final Object subject;
  public final RequestImpl request;
  public final Object executor;
  public final Object result;
  public final Object name;
  public final Object handler;
  public final RequestDispatcher dispatcher;
  public final Serializable timestamp;
  public final Object context;
  public final boolean trace;

  public RequestTask(Object subject, RequestImpl request, Request req, RequestDispatcher dispatcher, Object result, MatchKey matchKey, BundleSource handler, ResponseTask task, PersistableBundle extras, boolean trace) {
    super(0);
    this.kind = 0;
    this.subject = subject;
    this.request = request;
    this.executor = req;
    this.dispatcher = dispatcher;
    this.result = result;
    this.name = matchKey;
    this.handler = handler;
    this.timestamp = task;
    this.context = extras;
    this.trace = trace;
  }

  public RequestTask(RequestImpl subject, RequestImpl request, boolean trace, AsyncHandler executor, String name, RequestHandler handler, RequestDispatcher dispatcher, Long timestamp, RequestImpl context, Object result) {
    super(0);
    this.kind = 1;
    this.subject = subject;
    this.request = request;
    this.trace = trace;
    this.executor = executor;
    this.name = name;
    this.handler = handler;
    this.dispatcher = dispatcher;
    this.timestamp = timestamp;
    this.context = context;
    this.result = result;
  }

  @Override
  public final Object invoke() {
    int kind = this.kind;
    Object context = this.context;
    Serializable timestamp = this.timestamp;
    Object handler = this.handler;
    int statusResult = 0;
    Object subject = this.subject;

    switch (kind) {
      case 0: {
        RequestDispatcher dispatcher = this.dispatcher;
        RequestImpl request = this.request;
        Request posRequest = (Request) this.executor;
        Object responseData = this.result;
        MatchKey matchKey = (MatchKey) this.name;
        FailureImpl failure;
        // A non-null subject wins: it is converted to a failure and the returned request is not
        // checked.
        if (subject != null) {
          failure = ClientFactory.toFailure(subject, request.info, request.requestCode);
        } else {
          // Compares by identity, so an equal but different Request object from the POS still
          // fails.
          if (posRequest != request) {
            String requestId = request.requestId;
            StringBuilder builder = new StringBuilder("POS provided invalid request: ");
            builder.append(posRequest);
            String message = builder.toString();
            RequestInfo info = request.info;
            Long requestCode = request.requestCode;
            failure = new FailureImpl(requestId, info, requestCode, 310, 125, 75, null, message, null, 3464);
          } else {
            failure = dispatcher.checkRequest(request, 5, responseData, matchKey);
          }
        }
        BundleSource source = (BundleSource) handler;
        boolean send = false;
        if (source != null) {
          ResponseTask task = (ResponseTask) timestamp;
          PersistableBundle extras = (PersistableBundle) context;
          // The ResponseTask's Boolean result decides whether the outcome counts as sent; with no
          // source nothing is sent.
          send = ((Boolean) task.invoke(source, responseData, extras, failure)).booleanValue();
        }
        if (failure != null) {
          // Failures with code 70 or more are also scheduled on the dispatcher as a kind-0
          // SucceededAction, which passes the failure to dispatchRequest; lower codes show only in
          // the returned status.
          if (failure.getCode() >= 70) {
            dispatcher.dispatch(request, 110, new SucceededAction(dispatcher, request, failure, this.trace, 0));
          }
          if (Failures2.updateDetailFlag(failure, null)) {
            // When updateDetailFlag returns true, the timer cache entry keyed by the failure
            // message is dropped.
            dispatcher.getTimers().handle.cache.remove(failure.message);
          }
        }
        // Status: 0 no failure and not sent, 1 sent without failure, 2 failure not sent, 3 failure
        // sent; e.g. send true with a failure returns 3.
        if (send) {
          if (failure == null) {
            statusResult = 1;
          } else {
            statusResult = 3;
          }
        } else {
          if (failure != null) {
            statusResult = 2;
          }
        }
        return statusResult;
      }

      default: {
        String name = (String) this.name;
        AsyncHandler executor = (AsyncHandler) this.executor;
        Object result = this.result;
        Integer callbackId = 350;
        LogSink logSink = null;
        if (subject instanceof LogSink) {
          logSink = (LogSink) subject;
        }
        // A subject that is not a LogSink, including null, never counts as disposed.
        boolean disposed = logSink != null && logSink.getDisposed();
        if (disposed) {
          ThreadLocal currentHandler = Dispatcher.currentHandler;
          TaggedLogger taggedLogger = Dispatcher.getActiveLogger();
          if (taggedLogger != null) {
            ExtendedLogger extendedLogger = taggedLogger.logger;
            if (extendedLogger.isEnabled(5)) {
              LogMessage msg = extendedLogger.errorWith(new IllegalStateException(Strings.concat("!dispatch: ", name, " ~ ", subject)), "Cannot dispatch, disposed: %s ~ %s", name, subject);
              if (msg != null) {
                taggedLogger.withSpan(extendedLogger.getTagName(), 5, msg);
              } else if (msg != null) {
                taggedLogger.logAt(5, msg, extendedLogger.getTagName());
              }
            }
          }
        } else {
          RequestImpl request = this.request;
          if (request != null) {
            ConcurrentLinkedDeque deque = request.callbacks;
            if (deque != null) {
              // The id is added before onFinal and removed in the finally block, so the deque
              // holds it only while the call runs.
              deque.add(callbackId);
            }
          }

          long startTime = System.currentTimeMillis();

          try {
            ((RequestHandler) handler).onFinal(this.dispatcher, (Long) timestamp, (RequestImpl) context, result);
          } catch (Throwable ex) {
            ThreadLocal currentHandler = Dispatcher.currentHandler;
            // The throwable is parked in the pending state with false; the finally block takes
            // that state back, so the record and raiseSuppressed both see it.
            Dispatcher.setPendingState(new kotlin.Pair(ex, Boolean.FALSE));
          } finally {
            ThreadLocal currentHandler = Dispatcher.currentHandler;
            kotlin.Pair pendingState = Dispatcher.takePendingState();
            Throwable error = (Throwable) pendingState.getFirst();
            boolean errorSupp = (Boolean) pendingState.getSecond();
            // The record carries the fixed id 350, the start time, whether the client is resumed
            // and the trace flag.
            CallbackRecord callbackRec = new CallbackRecord(350, startTime, "exec", Boolean.valueOf(Dispatcher.isClientResumed()), trace, error);
            if (request != null) {
              request.execPhase.record(callbackRec);
              request.callbacks.remove(callbackId);
            }
            if (executor != null) {
              executor.getExecStats().record(callbackRec);
            }
            // Runs only after both records are written.
            Dispatcher.raiseSuppressed(350, error, errorSupp);
          }
        }
        return kotlin.Unit.INSTANCE;
      }
    }
  }
}
