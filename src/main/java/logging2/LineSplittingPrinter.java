/*
 * Writes a message as several records: it breaks the text at each newline and cuts any line longer
 * than maxLength into chunks, writing each piece to the target with no arguments.
 */
package logging2;

import app.logging.DisposableLogger;
import logging.LogWriter;
import text.BinaryFormat;

public final class LineSplittingPrinter extends LogPrinter {
    public final int maxLength;

    @Override
    public final void print(DisposableLogger scope, LogKey record, String string, Throwable throwable, Object... args) {
        // Any failure, including a null message, ends the output silently, and pieces not yet
        // written are lost.
        try {
            int from = 0;
            int len = string.length();

            while (from < len) {
                int end = BinaryFormat.indexOf(string, '\n', from, 4);
                // The throwable goes with the first chunk only.
                Throwable lineThrowable = throwable;
                if (end == -1) {
                    end = len;
                }

                while (true) {
                    // Example with maxLength 3 and "abcdefg\nxy": writes "abc", "def", "g", then
                    // "xy". A trailing newline adds no empty piece, but two newlines in a row
                    // write an empty one.
                    int partEnd = end - from <= this.maxLength ? end : from + this.maxLength;
                    String linePart = string.substring(from, partEnd);
                    this.target.write(scope, record, linePart, lineThrowable, new Object[0]);
                    lineThrowable = null;
                    if (partEnd >= end) {
                        // Steps past the newline character itself.
                        from = partEnd + 1;
                        throwable = null;
                        break;
                    }
                    from = partEnd;
                }
            }

        } catch (Throwable ignored) {
        }
    }

    @Override
    public final String toString() {
        String text;
        if (this.maxLength == Integer.MAX_VALUE) {
            text = "Printer[" + this.target;
        } else {
            text = "Printer[" + this.target + "; max-length: " + this.maxLength;
        }

        return text + "; new-lines]";
    }

    public LineSplittingPrinter(LogWriter writer, int maxLength) {
        super(writer);
        this.maxLength = maxLength;
    }
}
