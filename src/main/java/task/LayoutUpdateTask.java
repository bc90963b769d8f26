package task;

import android.util.Log;

import app.connect.ServiceIntentQueue;
import app.logging.JsonFileLogger;
import app.payment.HttpRequestHandler;
import client.internal.TimestampedValue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import kotlin.jvm.functions.Function0;
import java.util.concurrent.TimeUnit;

import sk.meldelor.remoteterminal.HttpServerService;

/**
 * Merged runnables, one body per kind. Kind 4 runs the Function0 that a TimestampedValue holds,
 * kind 12 is HttpServerService's server loop, kind 13 JsonFileLogger's writer.
 */
public final class LayoutUpdateTask implements Runnable {
    public final int kind;
    public final Object owner;

    public LayoutUpdateTask(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 4:
                // Runs the task that the entry holds as its value (ServiceConnector's retry of a
                // bind that found nothing to bind).
                ((Function0) ((TimestampedValue) this.owner).value()).invoke();
                return;
            case 12: {
                // Listens on port 7501 and hands each connection to its own handler thread. The
                // loop ends when onDestroy closes the socket kept in the address helper.
                HttpServerService service = (HttpServerService) this.owner;
                ServiceIntentQueue exchange = service.addressHelper;
                try {
                    ServerSocket serverSocket = new ServerSocket(7501);
                    exchange.serverSocket = serverSocket;
                    while (!serverSocket.isClosed()) {
                        Socket socket;
                        try {
                            socket = serverSocket.accept();
                        } catch (IOException closed) {
                            break;
                        }
                        new HttpRequestHandler(exchange, socket).start();
                    }
                } catch (IOException e) {
                    Log.e("HttpServerService", "server socket", e);
                    service.updateStatus(-769226, e + "\n");
                }
                return;
            }
            case 13: {
                // JsonFileLogger's writer: writes the queued entries while it is the logger's
                // flush thread, and waits on notEmpty (at most 5 s) once the queue is empty.
                JsonFileLogger logger = (JsonFileLogger) this.owner;
                Thread self = Thread.currentThread();
                while (logger.flushThread == self) {
                    if (logger.writeNextEntry()) {
                        logger.lock.lock();
                        try {
                            if (logger.queue.isEmpty() && logger.flushThread == self) {
                                logger.notEmpty.await(5000L, TimeUnit.MILLISECONDS);
                            }
                        } catch (InterruptedException e) {
                            return;
                        } finally {
                            logger.lock.unlock();
                        }
                    }
                }
                return;
            }
            default:
                throw new IllegalStateException("LayoutUpdateTask: no task of kind " + this.kind);
        }
    }
}
