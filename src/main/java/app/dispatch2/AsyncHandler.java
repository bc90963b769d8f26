package app.dispatch2;

import android.util.Printer;

import app.logging.TaggedLogger;
import client.internal.Disposable;
import client.internal.Named;
import factory.ClientFactory;
import logging.ExtendedLogger;
import stats.StatsPrinter;

import java.io.Closeable;

public interface AsyncHandler extends Named, Closeable, Disposable {
   void release();

   /**
    * dump is true only when the handler is not closed yet, which is the same case in which
    * shutdown seals and dumps the stats.
    */
   @Override
   default void close() {
      shutdown(!isClosed());
   }

   void dump(Printer printer, String prefix);

   default RenbezaClient getClient() {
      return ClientFactory.client;
   }

   // Disposed once the handler thread is gone or no longer alive.
   @Override
   default boolean getDisposed() {
      Thread thread = getThread();
      return !(thread != null && thread.isAlive());
   }

   CallbackTracker getExecStats();

   default ExtendedLogger getLog() {
      RenbezaClient client = getClient();
      if (client != null) {
         return client.getLog();
      }
      return null;
   }

   Thread getThread();

   boolean getThreadNaming();

   CallbackTracker getWaitStats();

   /**
    * release always runs. The stats are sealed, the close is logged and the stats are dumped only
    * when isClosed was false before release, and the return value says whether that happened.
    */
   default boolean shutdown(boolean dump) {
      boolean closed = isClosed();
      release();
      if (!closed) {
         getWaitStats().immutable = true;
         getExecStats().immutable = true;
         ExtendedLogger log = getLog();
         if (log != null) {
            Object[] args = {this};
            ((TaggedLogger)log).logWith(3, "Handler closed: %s", args);
         }
         dumpStats(dump);
         return true;
      }
      return false;
   }

   boolean hasPendingWork();

   /**
    * Needs both a client and a tagged logger, or nothing is printed. Wait stats print before exec
    * stats, and the full dump also requires the log to be enabled at the configured dump level.
    */
   default void dumpStats(boolean dump) {
      RenbezaClient client = getClient();
      if (client != null) {
         TaggedLogger logger = client.getLogger();
         if (logger != null) {
            ExtendedLogger log = logger.logger;
            StatsPrinter printer = new StatsPrinter(11, logger);
            printer.invoke(getWaitStats());
            printer.invoke(getExecStats());
            if (dump && log.isEnabled(log.getWriter().getOptions().getPrintLevel())) {
               dump(logger, getName() + " ");
            }
         }
      }
   }

   boolean isClosed();

   boolean isStarted();
}
