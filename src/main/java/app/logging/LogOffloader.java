package app.logging;

import client.internal.ClientSupport;

import app.connector.ConnectorLambda;
import app.dispatch2.RenbezaClient;
import app.dispatch2.LogSink;
import app.dispatch2.LooperHandler;

import app.ipc.HandlerLambda;
import app.model.ClientLambda;
import app.transaction2.ClientConnector;

import format.Formatter2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import logging.ExtendedLogger;
import logging2.LogMessage;

/**
 * Offloads log files through the connector in chunks, keeping the read position in a progress file.
 */
public final class LogOffloader implements LogSink {

    public final RenbezaClient logSource;

    public boolean disposedFlag;
    static final int maxLines = 200;

    public final Object logDir = kotlin.LazyKt.lazy(kotlin.LazyThreadSafetyMode.NONE, new LogSupplier(this, 1));

    public LogOffloader(RenbezaClient logSource) {
        this.logSource = logSource;
        LooperHandler looperHandler = new LooperHandler(ClientSupport.startThread(1, "acme-log-offload"), true);
        ClientLambda task = new ClientLambda(3, this);
        // The first offload task runs on the dedicated thread 60000 ms after construction.
        looperHandler.postDelayed(new HandlerLambda(task, looperHandler, 2), 60000L);
        this.handler = looperHandler;
    }

    public final Object workerRef = kotlin.LazyKt.lazy(kotlin.LazyThreadSafetyMode.NONE, new LogSupplier(this, 0));

    @Override
    public final String toString() {
        return Formatter2.describe(this, new Object[] { currentChunk, offloading }, false);
    }

    public final Object offloadStatus = kotlin.LazyKt.lazy(kotlin.LazyThreadSafetyMode.NONE, new LogSupplier(this, 3));

    public final Object logger = kotlin.LazyKt.lazy(kotlin.LazyThreadSafetyMode.NONE, new LogSupplier(this, 2));

    public final ExtendedLogger getLog() {
        return (ExtendedLogger) ((kotlin.Lazy) logger).getValue();
    }

    @Override public final boolean getDisposed() {
        return disposedFlag || logSource.getClientManager().getDisposed();
    }

    public boolean pending = true;

    // last chunk whose progress was saved
    public LogChunk currentChunk;
    // set while chunks are being offloaded
    public boolean offloading;

    public final boolean isBusy() {
        return logSource.getTransactionManager().getProcessing() || logSource.getConfigManager().getProcessing();
    }

    public Boolean lastAck;

    public final LooperHandler handler;

    // Closes the given chunk's reader and opens the chunk to read next, skipping to its start line
    public final LogChunk nextChunk(LogChunk chunk, ArrayList files) {
        boolean reachedEnd = false;
        LogChunk next = null;
        close: {
            if (chunk != null) {
                try {
                    BufferedReader reader = chunk.reader;
                    if (reader == null) {
                        break close;
                    }
                    chunk.reader = null;
                    reader.close();
                } catch (IOException e) {
                    break close;
                }
                TaggedLogger log = logSource.getLog();
                // Only a reader with acknowledged lines gets the "offloaded" message.
                boolean offloaded = chunk.offset > 0;
                if (log != null) {
                    ExtendedLogger delegate = log.logger;
                    if (offloaded && delegate.isEnabled(3)) {
                        LogMessage message = delegate.warnWith("Log file offloaded: %s = %d -> %s", chunk.fileName, chunk.offset, this);
                        if (message != null) {
                            log.withSpan(delegate.getTagName(), 3, message);
                        } else if (message != null) {
                            log.logAt(3, message, delegate.getTagName());
                        }
                    }
                }
            }
        }
        File file = (File) kotlin.collections.CollectionsKt.removeFirstOrNull(files);
        if (file != null) {
            if (chunk == null || !kotlin.jvm.internal.Intrinsics.areEqual(file.getName(), chunk.fileName)) {
                chunk = new LogChunk(1, 200, file.getName());
            }
            // Progress is written before the file is opened, so the progress file names the chunk
            // about to be read.
            if (!saveProgress(chunk)) {
                getLog().logWith(5, "Cannot save progress for file: %s", this);
                return null;
            }
            // While busy or disposed, no reader is opened and null is returned, so offloadFrom
            // finishes.
            if (!isBusy() && !getDisposed()) {
                BufferedReader reader;
                try {
                    reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                } catch (Exception e) {
                    // A file that cannot be opened gives null.
                    return next;
                }
                chunk.reader = reader;
                chunk.offset = 0;
                int start = chunk.startLine;
                Boolean skipped;
                // Lines before startLine are read and dropped. A read error closes the reader and
                // yields null; running out of lines marks the file as exhausted.
                skip: {
                    if (start > 1) {
                        for (int line = 1; line < start; line++) {
                            String text;
                            try {
                                BufferedReader current = chunk.reader;
                                text = current != null ? current.readLine() : null;
                            } catch (Exception e) {
                                try {
                                    BufferedReader current = chunk.reader;
                                    if (current != null) {
                                        chunk.reader = null;
                                        current.close();
                                    }
                                } catch (IOException ignored) {}
                                skipped = null;
                                break skip;
                            }
                            if (text == null) {
                                reachedEnd = true;
                                break;
                            }
                        }
                    }
                    skipped = reachedEnd;
                }
                if (skipped != null) {
                    // A file shorter than startLine recurses with this chunk, whose reader is
                    // closed first.
                    next = skipped.equals(Boolean.TRUE) ? nextChunk(chunk, files) : chunk;
                }
            }
        }
        return next;
    }

    public final void offloadChunk(LogChunk chunk, ArrayList files) {
        // Stops when busy or disposed; finishOffload then closes the reader.
        if (finishOffload(chunk, false)) {
            return;
        }
        ArrayList lines = new ArrayList<>(chunk.lineCount);
        boolean reachedEnd;
        read: {
            try {
                int line = chunk.startLine;
                int end = chunk.endLine;
                // Reads at most endLine - startLine + 1 lines. reachedEnd is true only if the
                // reader ran out or was null before endLine.
                if (line <= end) {
                    while (true) {
                        BufferedReader reader = chunk.reader;
                        String text;
                        if (reader != null) {
                            text = reader.readLine();
                        } else {
                            text = null;
                        }
                        if (text != null) {
                            lines.add(text);
                            if (line != end) {
                                line++;
                                continue;
                            }
                            break;
                        }
                        reachedEnd = true;
                        break read;
                    }
                }
                reachedEnd = false;
            } catch (Exception e) {
                // A read error stops offloading with the reader closed.
                finishOffload(chunk, true);
                return;
            }
        }
        // No lines means the reader is exhausted, so offloadFrom moves on.
        if (lines.isEmpty()) {
            offloadFrom(chunk, files);
            return;
        }
        offloadLines(lines, null, reachedEnd, chunk, files);
    }

    public final void offloadLines(List lines, List allLines, boolean reachedEnd, LogChunk chunk, ArrayList files) {
        if (finishOffload(chunk, false)) {
            return;
        }
        kotlin.jvm.internal.Ref.ObjectRef ack = new kotlin.jvm.internal.Ref.ObjectRef();
        // The callback reads reachedEnd from ack.g to pick the follow-up step.
        ack.element = reachedEnd;
        ClientConnector connector = (ClientConnector) ((kotlin.Lazy) workerRef).getValue();
        OffloadCallback callback = new OffloadCallback(ack, chunk, this, lines, allLines, files);
        connector.runWhenReady(false, new ConnectorLambda(callback, lines, 1));
    }

    /**
     * The chunk that the progress file names, or null when there is none or its file is not among
     * files. The files named before it were offloaded already and are dropped from files.
     */
    public final LogChunk readProgress(ArrayList files) {
        File dir = (File) ((kotlin.Lazy) logDir).getValue();
        if (dir == null) {
            return null;
        }
        String fileName;
        int startLine;
        int endLine;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(dir, "progress"))))) {
            fileName = reader.readLine();
            startLine = Integer.parseInt(reader.readLine().trim());
            endLine = Integer.parseInt(reader.readLine().trim());
        } catch (Exception e) {
            // No progress file, or one that is not three lines of name, start and end.
            return null;
        }
        int index = -1;
        for (int i = 0; i < files.size(); i++) {
            if (((File) files.get(i)).getName().equals(fileName)) {
                index = i;
                break;
            }
        }
        if (index < 0 || startLine < 1 || endLine < startLine) {
            return null;
        }
        files.subList(0, index).clear();
        return new LogChunk(startLine, endLine, fileName);
    }

    public final boolean saveProgress(LogChunk chunk) {
        File dir = (File) ((kotlin.Lazy) logDir).getValue();
        if (dir != null) {
            File file = new File(dir, "progress");
            // Three lines: file name, start line, end line, e.g. "a.log\n201\n400".
            String text = chunk.fileName + "\n" + chunk.startLine + "\n" + chunk.endLine;
            try {
                Charset charset = kotlin.text.Charsets.UTF_8;
                FileOutputStream stream = new FileOutputStream(file);
                try {
                    kotlin.io.FilesKt.writeTextImpl(stream, text, charset);
                } catch (Throwable e) {
                    // A write failure rethrows, so currentChunk changes only after a complete
                    // write and close.
                    kotlin.io.CloseableKt.closeFinally(stream, e);
                    throw e;
                }
                stream.close();
                this.currentChunk = chunk;
                return true;
            } catch (Exception e) {
                // Any failure, or no log directory, reports false.
                return false;
            }
        }
        return false;
    }

    /**
     * Does nothing and returns false only when not forced and the offloader is idle and not
     * disposed. Otherwise it resets state, closes the chunk's reader and returns true.
     */
    public final boolean finishOffload(LogChunk chunk, boolean force) {
        if (!force && !isBusy() && !getDisposed()) {
            return false;
        }
        // Computed before lastAck is cleared. The signal goes out only if the last ack was FALSE
        // and no work is running.
        boolean notify = kotlin.jvm.internal.Intrinsics.areEqual(lastAck, Boolean.FALSE) && !isBusy();
        offloading = false;
        lastAck = null;
        if (chunk != null) {
            try {
                BufferedReader reader = chunk.reader;
                if (reader != null) {
                    chunk.reader = null;
                    reader.close();
                }
            } catch (IOException e) {}
        }
        if (notify) {
            ((ClientConnector) ((kotlin.Lazy) workerRef).getValue()).notifyStatus("offload done");
        }
        return true;
    }

    public final void offloadFrom(LogChunk chunk, ArrayList files) {
        LogChunk next = nextChunk(chunk, files);
        if (next == null) {
            finishOffload(chunk, true);
            return;
        }
        // Stays set until finishOffload clears it.
        offloading = true;
        offloadChunk(next, files);
    }
}
