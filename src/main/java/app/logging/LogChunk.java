package app.logging;

import java.io.BufferedReader;
import java.util.Objects;

/**
 * Inclusive line range of one log file, plus the reader positioned inside it. Equality and hash
 * use only file name and range, so reader and offset never affect them.
 */
public final class LogChunk {

    public final int startLine;
    public final int endLine;
    public final String fileName;
    public BufferedReader reader;
    public int offset;
    /** Amount of (represented) lines in the chunk. */
    public final int lineCount;

    public LogChunk(int startLine, int endLine, String fileName) {
        this.fileName = fileName;
        this.startLine = startLine;
        this.endLine = endLine;
        // Both ends count, so a range from 1 to 200 holds 200 lines.
        this.lineCount = endLine - startLine + 1;
    }

    public final LogChunk withRange(int startLine, int lineCount) {
        LogChunk chunk = new LogChunk(startLine, startLine + lineCount - 1, this.fileName);
        chunk.reader = reader;
        chunk.offset = offset;
        reader = null; // reader moves to the copy
        return chunk;
    }

    @Override public final boolean equals(Object other) {
        if (!(other instanceof LogChunk))
            return false;
        if (this == other)
            return true;
        return kotlin.jvm.internal.Intrinsics.areEqual(fileName, ((LogChunk)other).fileName)
            && this.startLine == ((LogChunk)other).startLine
            && (this.endLine == ((LogChunk)other).endLine);
    }

    @Override public final int hashCode() {
        return Objects.hash(fileName, startLine, endLine);
    }

    @Override public final String toString() {
        return "[" + startLine + ", " + endLine + "]";
    }
}
