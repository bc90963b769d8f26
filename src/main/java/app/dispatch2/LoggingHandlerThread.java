/*
 * A HandlerThread that can be shut down through Closeable. close logs the closing through the
 * shared client's logger when a client exists, then quits the looper. Any exception from quit is
 * logged, not thrown. toString shows the thread name and id and marks a thread that is no longer
 * alive.
 */
package app.dispatch2;

import android.os.HandlerThread;

import factory.ClientFactory;
import format.Formatter2;
import app.logging.TaggedLogger;
import org.jetbrains.annotations.Nullable;

import java.io.Closeable;

public final class LoggingHandlerThread extends HandlerThread implements Closeable {

    public final void close() {
        // The shared client may be null, and then nothing is logged.
        final @Nullable RenbezaClient client=ClientFactory.client;
        @Nullable TaggedLogger l=client!=null? client.getLog() : null;
        if(l!=null) {
            l.logMessage(3, "Handler thread closed: %s", this);
        }

        // Exceptions from quit are caught, so close never passes them on. The client is read again
        // here because it may differ from the first read.
        try {
            this.quit();
        } catch(Exception e) {
            @Nullable RenbezaClient current=ClientFactory.client;
            @Nullable TaggedLogger log;
            if(current!=null) {
                log=current.getLog();
            } else {
                log=null;
            }
            if(log!=null) {
                log.logFull(6, e, "Handler thread close raised exception: %s", this);
            }
        }
    }

    public LoggingHandlerThread(final String name, final int priority) {
        super(name, priority);
    }

    public final String toString() {
        return Formatter2.describe(this, new Object[]{this.getName(), this.getId()}, !this.isAlive());
    }
}
