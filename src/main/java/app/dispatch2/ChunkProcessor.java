/*
 * Validates and runs one chunk of a chunked request, and tracks the outcome in a signed timestamp.
 * processChunk2 checks, in order, disposal, the chunk type, matchesChunk and acceptsRequest, then
 * calls the subclass's doProcess. It turns each rejection into a FailureImpl that carries a code
 * pair and a diagnostic message. resolveResult later checks a returned ChunkBatch against
 * getChunkState before wrapping its items. Subclasses supply the request context, the request
 * code, the chunk state and the processing step.
 */
package app.dispatch2;

import client.internal.Disposable;
import app.ipc.ChunkBatch;
import app.ipc.ChunkRange;
import app.ipc.RequestInfo;
import app.logging.TaggedLogger;
import io.renbeza.client.Chunkable;
import io.renbeza.client.ChunkedList;
import io.renbeza.client.Request;
import io.renbeza.client.Tier;
import kotlin.Pair;
import logging2.LogMessage;

public abstract class ChunkProcessor
        implements Chunkable, Disposable {

  public final int errorCode;

  /**
   * Null until the first attempt. A positive value holds the time of an accepted attempt, and a
   * negative value holds the negated time of a failed one.
   */
  public Long processChunkAttempted;

  /**
   * Process the given chunk if this response matches the chunk cursor.
   * First value is result if any and second value is failure if raised.
   */
  public final Pair<Object, FailureImpl> processChunk2(Request request, ChunkedList.Chunk chunk) {
    // The whole check-and-record sequence runs under the instance lock, so the timestamp read by
    // matchesChunk and the one written afterwards cannot interleave with another call.
    synchronized (this) {
      RequestImpl requestImpl = request instanceof RequestImpl ? (RequestImpl) request : null;
      int code;
      Object result;
      // Each rejection branch sets a code pair. For example, a disposed processor or a null
      // request gives 330 and 113, and a chunk that is not a cursor gives 320 and 1200.
      if (getDisposed() || (request == null)) {
        code = 330;
        result = 113;
      } else {
        // expect cursor
        if (!(chunk instanceof ChunkCursor)) {
          code = 320;
          result = 1200;
        } else {
          ChunkCursor cursor = (ChunkCursor) chunk;
          // check cursor
          if (!matchesChunk(cursor)) {
            code = 320;
            result = (this instanceof RequestCallback)
                ? 1215 : 1210;
          } else {
            // delegate
            if (!acceptsRequest(request)) {
              code = 310;
              result = errorCode;
            } else {
              // A last chunk counts as accepted without calling doProcess, and the returned pair
              // is null and null.
              if (((ChunkRange) chunk).last) {
                // last chunk, nothing to process
                setProcessChunkAttempted(System.currentTimeMillis());
                return new Pair<>(null, null);
              }
              try {
                // Any Throwable is kept as the result, so the checks below map it to 310 and 115,
                // while a null return maps to 310 and 114. Only a non-null value that is not a
                // Throwable succeeds.
                result = doProcess(getRequestContext(), cursor);
              } catch (Throwable x) {
                result = x;
                // report unexpected exception
                TaggedLogger log = requestImpl != null ? requestImpl.log : null;
                // The exception is logged at level 6 only when the request is a RequestImpl whose
                // logger has that level enabled.
                if ((log != null) && log.logger.isEnabled(6)) {
                  Object[] args = {result, requestImpl};
                  LogMessage entry = log.logger.errorWith(x, "Unexpected chunkable exception: %s -> %s", args);
                  if (entry != null) {
                    log.withSpan(log.logger.getTagName(), 6, entry);
                  } else if (entry != null) {
                    log.logAt(6, entry, log.logger.getTagName());
                  }
                }
              }
              if (result == null) {
                code = 310;
                result = 114;
              } else if (result instanceof Throwable) {
                code = 310;
                result = 115;
              } else {
                setProcessChunkAttempted(System.currentTimeMillis());
                return new Pair<>(result, null);
              }
            }
          }
        }
      }
      int returnCode = code;
      // Every branch that reaches this line stored an Integer literal or the boxed int errorCode
      // in result, so the cast holds.
      int returnCodeAgain = ((Number) result).intValue();
      Long processChunkAttemptedAgain = getProcessChunkAttempted();
      // a negative timestamp marks a failed attempt
      setProcessChunkAttempted(-System.currentTimeMillis());
      ChunkRange chunkState = getChunkState();
      String message = "!chunk: " + chunk + " ~= " + chunkState + " - " + processChunkAttemptedAgain + " - " + this;
      RequestInfo info;
      // The failure's request info prefers the parent callback's owner and falls back to the
      // request's own info. It stays null when the request is not a RequestImpl.
      if (requestImpl != null) {
        RequestCallback callback = requestImpl.parent;
        if (callback == null || (info = callback.owner) == null) {
          info = requestImpl.info;
        }
      } else {
        info = null;
      }
      return new Pair<>(null, new FailureImpl(null, info, null, returnCode, returnCodeAgain, 70, null, message, null, 3469));
    }
  }

  /**
   * Resolve result or failure, converting batches into read-only output list.
   */
  public Pair<Object, FailureImpl> resolveResult(Object result, boolean resolve) {
    if (result instanceof ChunkBatch) {
      if (!resolve) {
        // unwrap batch
        return new Pair<Object, FailureImpl>(((ChunkBatch) result).items, null);
      }
      // verify range and convert
      ChunkBatch batch = (ChunkBatch) result;
      ChunkRange range = batch.range;
      int chunk = range.chunk;
      ChunkRange chunkState = getChunkState();
      // Without chunk state, only chunk 0 is accepted. Otherwise the batch must have the same
      // chunk number and must start where the state ends: state chunk 2 ending at 100 accepts
      // range chunk 2 starting at 100, but not one starting at 90.
      if ((chunkState == null) ? (chunk != 0) : ((chunkState.chunk != chunk) || (chunkState.end != range.start))) {
        // out of sync
        Tier sender = Tier.REMOTE;
        FailureImpl failure = new FailureImpl(null, null, null, 470, 5001, 0, sender, range + " != " + this, null, 3407);
        // pass on result together with failure
        return new Pair<Object, FailureImpl>(result, failure);
      } else {
        RequestInfo context = getRequestContext();
        Long response = getRequestCode();
        // The wrapped list carries the context narrowed to the batch range, together with the
        // request code.
        RequestInfo request = context.withRange(range);
        Object wrapped = new ReadOnlyOutputList(request, response, batch.items);
        return new Pair<Object, FailureImpl>(wrapped, null);
      }
    } else {
      // unchanged
      return new Pair<Object, FailureImpl>(result, null);
    }
  }

  @Override
  public final boolean getChunked() {
    return (getRequestContext().range != null);
  }

  public abstract RequestInfo getRequestContext();

  public abstract Long getRequestCode();

  public boolean matchesChunk(ChunkCursor cursor) {
    ChunkRange chunkState = getChunkState();
    Number processChunkAttempted = getProcessChunkAttempted();
    // Example: with state chunk 1 and start 40, a cursor with chunk 1 and start 40 matches and one
    // with chunk 1 and start 50 does not. Any cursor fails once the timestamp is negative.
    return
        // not attempted or last attempt not failed
        ((processChunkAttempted == null) || (processChunkAttempted.longValue() >= 0L)) &&
            // without state only the first chunk, else the same chunk and start
            ((chunkState == null) ? (cursor.chunk == 0) : ((chunkState.chunk == cursor.chunk) && (chunkState.start == cursor.start)));
  }

  public abstract boolean acceptsRequest(Request request);

  public abstract Object doProcess(RequestInfo info, ChunkCursor cursor);

  public abstract ChunkRange getChunkState();

  @Override
  public final Long getProcessChunkAttempted() {
    synchronized (this) {
      return processChunkAttempted;
    }
  }

  public final void setProcessChunkAttempted(Long processChunkAttempted) {
    // Stores the value only on the first call or when the sign flips, so repeated successes keep
    // the first success time and repeated failures keep the first failure time. For example, with
    // 500 stored, -600 replaces it and a later -700 is ignored. The argument must not be null once
    // a value is stored, because it is unboxed for Long.signum.
    if ((this.processChunkAttempted == null) || (Long.signum(this.processChunkAttempted) != Long.signum(processChunkAttempted))) {
      this.processChunkAttempted = processChunkAttempted;
    }
  }

  public ChunkProcessor(int errorCode) {
    this.errorCode = errorCode;
  }

}
