package app.logging;

import client.internal.ClientSupport;

import android.os.TransactionTooLargeException;

import app.transaction2.ClientConnector;
import app.transaction2.ConnectorBinding;

import io.renbeza.client.FailureUtil;

import java.util.ArrayList;
import java.util.List;

import logging.ExtendedLogger;

/**
 * Handles the connector's reply for one sent chunk. It halves the chunk on an oversized
 * transaction, skips a single line that still does not fit, advances on a true ack, and stops
 * otherwise.
 */
public final class OffloadCallback extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function2 {
    public final kotlin.jvm.internal.Ref.ObjectRef ack;
    public final LogChunk chunk;
    public final LogOffloader offloader;
    public final List lines;
    public final List otherLines;
    public final ArrayList pending;

    public OffloadCallback(kotlin.jvm.internal.Ref.ObjectRef ack, LogChunk chunk, LogOffloader offloader, List lines, List otherLines, ArrayList pending) {
        super(2);
        this.ack = ack;
        this.chunk = chunk;
        this.offloader = offloader;
        this.lines = lines;
        this.otherLines = otherLines;
        this.pending = pending;
    }

    @Override
    public final Object invoke(Object result, Object error) {
        Boolean acked = (Boolean) result;
        Exception failure = (Exception) error;
        int start = this.chunk.startLine;
        LogChunk next = null;
        LogChunk retry;
        if (failure != null) {
            if (ClientSupport.findCause(TransactionTooLargeException.class, failure) != null) {
                // Clearing ack.g sends the retry down the branch that re-slices lines already in
                // memory instead of reading the file again.
                this.ack.element = null;
                if (this.chunk.lineCount > 1) {
                    retry = this.chunk.withRange(start, this.chunk.lineCount / 2);
                    ExtendedLogger log = this.offloader.getLog();
                    log.logWith(
                        5,
                        "Cannot offload logs, too large, redo with half chunk size: %s -> %s: %s",
                        new Object[] {
                            failure.getMessage(),
                            this.offloader,
                            retry
                        }
                    );
                    next = retry;
                } else {
                    // One line too large to send is skipped. The next chunk starts one line later
                    // with a 200-line window.
                    retry = this.chunk.withRange(start + 1, 200);
                    ExtendedLogger log = this.offloader.getLog();
                    log.logFull(
                        6, failure, "Cannot offload log statement at line %d, skipping it: %s -> %s", new Object[] {
                            start, this.offloader, retry
                        }
                    );
                    next = retry;
                }
            } else {
                // 400 and 410 failures are not logged
                if (!FailureUtil.hasFailureCode(failure, 400, 410)) {
                    ExtendedLogger log = this.offloader.getLog();
                    log.logFull(6, failure, "Cannot offload logs: %s", this.offloader);
                }
            }
        } else {
            // true => increment
            if (kotlin.jvm.internal.Intrinsics.areEqual(acked, Boolean.TRUE)) {
                int sent = this.lines.size();
                // With no kept full list, the next chunk is a fresh 200-line window. Otherwise it
                // spans the kept lines not yet sent, e.g. 200 kept and 100 sent gives 100 lines
                // from start + 100.
                int count = LogOffloader.maxLines;
                List all = this.otherLines;
                if (all != null && !all.isEmpty()) {
                    count = this.otherLines.size() - this.lines.size();
                }

                next = this.chunk.withRange(start + sent, count);
                // offset counts lines acknowledged from the current reader. nextChunk reports the
                // file as offloaded only when it is above 0.
                next.offset = this.chunk.offset + sent;
            } else {
                if (kotlin.jvm.internal.Intrinsics.areEqual(acked, Boolean.FALSE)) {
                    ExtendedLogger log = this.offloader.getLog();
                    log.logWith(5, "Cannot offload logs, did not get ack: %s", this.offloader);
                } else {
                    ExtendedLogger log = this.offloader.getLog();
                    ConnectorBinding binding = ((ClientConnector) ((kotlin.Lazy) this.offloader.workerRef).getValue()).getBinding();
                    log.logWith(5, "Offload logs unsupported: %s -> %s", binding != null ? binding.info.name : null, this.offloader);
                }
            }
        }

        // No next chunk after a failure or a missing ack. finishOffload closes this chunk's
        // reader.
        if (next == null) {
            this.offloader.finishOffload(this.chunk, true);
        } else if (this.offloader.saveProgress(next)) {
            // ack.g holds the reachedEnd flag from offloadLines unless cleared above. True moves
            // to the next file, false keeps reading or sends the kept remainder, and null retries
            // from lines in memory.
            boolean done = kotlin.jvm.internal.Intrinsics.areEqual(this.ack.element, Boolean.TRUE);
            ArrayList files = this.pending;
            if (done) {
                this.offloader.offloadFrom(next, files);
            } else if (kotlin.jvm.internal.Intrinsics.areEqual(this.ack.element, Boolean.FALSE)) {
                List all = this.otherLines;
                if (all != null && !all.isEmpty()) {
                    List remaining = this.otherLines.subList(this.lines.size(), this.otherLines.size());
                    this.offloader.offloadLines(remaining, null, false, next, files);
                } else {
                    this.offloader.offloadChunk(next, files);
                }
            } else {
                List source = this.otherLines;
                if (source == null) {
                    source = this.lines;
                }

                // A skipped line is dropped from the front of the kept lines.
                int skipped = next.startLine - start;
                source = source.subList(skipped, source.size());
                List part = source.subList(0, Math.min(next.lineCount, source.size()));
                List all = this.otherLines;
                if (all == null) {
                    all = this.lines;
                }
                all = all.subList(skipped, all.size());

                this.offloader.offloadLines(part, all, false, next, files);
            }
        } else {
            // Closes next rather than chunk, because withRange moved the open reader to next.
            this.offloader.finishOffload(next, true);
            ExtendedLogger log = this.offloader.getLog();
            log.logWith(6, "Cannot save successful progress: %s", this.offloader);
        }

        return kotlin.Unit.INSTANCE;
    }
}
