/*
 * Client side of a Messenger link. It starts a looper thread, lazily builds a handler and a reply
 * messenger on it, and sends factory-built requests to a remote messenger. sendRequest records a
 * time per offset, sends, and returns either the offset or a RequestException; DelayedPost files
 * the resulting pending callbacks in binderRegistry. On the first error, handleError closes the
 * client under the lock, fails every pending callback, calls onShutdown and quits the thread.
 */
package app.ipc;

import android.os.DeadObjectException;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.TransactionTooLargeException;

import java.util.Collection;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import app.dispatch2.MessageFunction;
import app.holder.StateHolder;
import app.transaction2.ApplicationModule;
import client.internal.HandlerFactory;
import client.internal.Named;
import client.internal.TimedValue;
import client.internal.TimestampedValue;
import logging.ExtendedLogger;
import logging.LogProvider2;
import logging.OptionalLimits;
import logging2.LogMessage;
import app.context.ActionContextImpl;
import messaging.MessageFactory;
import format.Formatter2;

public final class MessengerClient implements Named, LogProvider2
{
   public final MessageFactory factory;
   public final ApplicationModule options;
   public final MessageFunction onShutdown;
   /**
    * Its primary is read as the owning client, and its secondary as a WeakHashMap from reply
    * binders to maps of pending entries keyed by DirectedOffset.
    */
   public final StateHolder binderRegistry;
   public final kotlin.Lazy handlerLazy;
   public final kotlin.Lazy messengerLazy;
   public final kotlin.Lazy handler;
   public final StateHolder cache;
   public final StateHolder lastRequestTimes;
   public final String logTag;
   public final ExtendedLogger logger;
   public final LooperThread thread;
   public final HandlerFactory handlerFactory;
   /**
    * Volatile because LooperThread writes it while ComponentSupplier spins reading it on another
    * thread.
    */
   public volatile Looper looper;
   public final TimedValue stats;
   /**
    * Set under lock by markClosed; nothing here clears it.
    */
   public boolean closed;
   public final Object lock;
   public long startTime;
   public long lastSendTime;

   /**
    * Reports connected only when three things hold: the reply messenger's binder is alive, the
    * handler still holds its owner and has not failed a send, and the looper thread is absent or
    * alive with a thread id. The first call builds the looper, handler and messenger.
    */
   public final boolean isConnected()
   {
      Messenger messenger = (Messenger)this.messengerLazy.getValue();
      if(messenger.getBinder().isBinderAlive()) {
         LoggingHandler handler = (LoggingHandler)this.handler.getValue();
         MessengerClient owner = (MessengerClient)handler.owner.get();
         if(owner != null && handler.alive) {
            LooperThread thr = owner.thread;
            if(thr == null || thr.isAlive() && thr.getThreadId() != -1) {
               return true;
            }
         }
      }
      return false;
   }

   public final void markClosed()
   {
      synchronized(this.lock){
         this.closed = true;
      }
   }

   /**
    * The thread is started before the lazies are created, and the looper lazy then waits until
    * onLooperPrepared sets looper.
    */
   public MessengerClient(MessageFactory factory, MessageFunction shutdown)
   {
      this.factory = factory;
      this.onShutdown = shutdown;
      this.options = factory.module;

      this.binderRegistry = new StateHolder(this);

      logTag = "msg";
      this.logger = this.options.log.plus("msg");
      this.stats = new TimedValue();
      this.cache = new StateHolder(4);
      this.lastRequestTimes = new StateHolder(4);
      this.handlerFactory = new HandlerFactory(1, this);
      this.lock = new Object();
      kotlin.jvm.internal.Intrinsics.areEqual(null, Looper.getMainLooper());
       LooperThread t = new LooperThread(this);
       // As a daemon thread, it does not keep the JVM from exiting.
       t.setDaemon(true);
       t.start();
      this.thread = t;
      this.handlerLazy = kotlin.LazyKt.lazy(new ComponentSupplier(this, 2));
      this.handler = kotlin.LazyKt.lazy(new ComponentSupplier(this, 0));
      this.messengerLazy = kotlin.LazyKt.lazy(new ComponentSupplier(this, 1));
   }

   public final ExtendedLogger getLog()
   {
      return this.logger;
   }
   public final String getName()
   {
      return this.logTag;
   }
   public final String toString()
   {
      return Formatter2.format(this, new Object[] {Boolean.valueOf(this.isConnected()), this.stats.value()}, this.isClosedOrDead() || this.stats.hasTimestamp());
   }

   /**
    * Reads the closed flag and the connection state under the lock, so the answer agrees with
    * markClosed and handleError.
    */
   public final boolean isClosedOrDead()
   {
      boolean result;
      Object lock = this.lock;
      synchronized(lock){
         result = this.closed || !this.isConnected();
      }
      return result;
   }



   /**
    * Never throws; it returns a pair holding the sent offset first, or a RequestException second.
    * A closed or dead client refuses every request except one sent under one particular log tag.
    */
   public final kotlin.Pair sendRequest(BundleSource request, Messenger replyTo, String logTag) {
      ApplicationModule options = this.options;
      StateHolder lastRequestTimes = this.lastRequestTimes;
      ExtendedLogger log = this.logger;

      Object result;
      try {
         if (this.isClosedOrDead() && !kotlin.jvm.internal.Intrinsics.areEqual(logTag, "__b461bffa93f3ec82866f2a82e951a9e0__")) {
            result = new RequestException(request, "__4e45e476e3a05a73f9b7989cfe5d9867__", null, false, 12);
         } else {
            DirectedOffset offset = ((ActionContextImpl) request).offset;
            // The first item of the pair that putCachedValue returns is read as a start time. A
            // nonzero value means an earlier request for this offset, which is logged with the
            // elapsed milliseconds.
            long lastStartTime = ((Number) lastRequestTimes.putCachedValue(offset, (Object) null).getFirst()).longValue();
            if (lastStartTime != 0L) {
               long elapsed = System.currentTimeMillis() - lastStartTime;
               MessengerClient.logElapsedIfLong(
                       offset,
                       logTag,
                       elapsed,
                       lastRequestTimes,
                       request,
                       log
               );
            }

            if (replyTo != null) {
               Message message = this.factory.build(request, (Messenger) this.messengerLazy.getValue());

               // Requests that implement OptionalLimits may replace the default level 2 with their
               // own minimum count.
               int minCount = 2;

               if (request instanceof OptionalLimits) {
                  Integer count = ((OptionalLimits) request).getMinCount();
                  if (count != null) {
                     minCount = count.intValue();
                  }
               }

               MessengerClient.logMessageRequest(minCount, log, options, logTag, request, message);


               // send may throw DeadObjectException or TransactionTooLargeException, each mapped
               // to its own RequestException below; only the dead-object case is marked retryable.
               replyTo.send(message);

               long nowMillis = System.currentTimeMillis();
               ConfigOptions config = ((ActionContextImpl) request).config;
               boolean tagged = config != null ? config.tagged : false;
               if (!tagged) {
                  this.lastSendTime = nowMillis;
               }
               result = offset;

            } else {
               // Without a target messenger the request fails without sending. Mask 12 drops any
               // cause and makes retryable depend on whether the request has a callback.
               result = new RequestException(request, "__dc962680d414290bbe628b1bb7b44a30__", null, false, 12);
            }
         }
      } catch (DeadObjectException e) {
         result = new RequestException(request, "__38eb56c252f96856514195019e22cda7__", e, true);
      } catch (RequestException e) {
         result = e;
      } catch (TransactionTooLargeException e) {
         result = new RequestException(request, "__4ec9f07a90cc134d10337368b550246f98fe888d080afdc81dec3125d6fdab59775b58923f1620fb608a9b5aef9913fc__", e, false);
      } catch (Exception e) {
         // Mask 8 keeps the cause, and retryable holds only if the request has a callback.
         result = new RequestException(request, "__ea742b6ac750e95e433842c862dd88b6__", e, false, 8);
      }

      // Every failure is logged at error level before it is returned.
      if (result instanceof RequestException) {
         log.logErrorMessage(6, (Throwable) result, "__74189e65ad69d7a57cda05f601694d0a__%s__9741ffb5373ce30ed30626fa84719b9c__%s", logTag, request);
         return new kotlin.Pair(null, result);
      } else {
         return new kotlin.Pair((DirectedOffset) result, null);
      }
   }

   /**
    * Builds a level-5 error entry around a cause-less RequestException for this offset, adding the
    * tag, the milliseconds since the earlier request, the timing holder and the request.
    */
   private static void logElapsedIfLong(
           DirectedOffset offset,
           String logTag,
           long elapsed,
           StateHolder lastRequestTimes,
           BundleSource request,
           ExtendedLogger log
   ) {

      if (log != null &&
              log.isEnabled(5))
      {
         LogMessage message = log.errorWith(
                 new RequestException(
                         request,
                         "__4ec9f07a90cc134d10337368b550246f383be055ce548c9e7498f6e751735838892e3a65a0b24d69d80d0237f5e67982__: " + offset,
                         null,
                         false,
                         4
                 ),
                 "__74189e65ad69d7a57cda05f601694d0a__%s" + "__706934f22bb69837bf710d9aa9082a34__%s" + "__d51bc9af84d8fe561f7290e8562e246e__%d" + "__dc3d2d58d6176d83ef7efe6cbb2434eb__%s" + "__0ac9a58383cf4c1e2ca3db35edf56e4f__%s",
                 logTag,
                 offset,
                 elapsed,
                 lastRequestTimes,
                 request
         );

         if (message != null) {
            log.withSpan(log.getTagName(), 5, message);
         } else if (message != null) {
            log.logAt(5, message, log.getTagName());
         }
      }
   }

   /**
    * Logs the outgoing request at level minCount; in debug mode the built Message is included as
    * well.
    */
   private static void logMessageRequest(
           int minCount,
           ExtendedLogger log,
           ApplicationModule options,
           String logTag,
           BundleSource request,
           Message message
   ) {

      if (log != null &&
              log.isEnabled(minCount))
      {
         LogMessage logMessage;

         if (options.debugEnabled) {
            logMessage = log.warnWith(
                    "__74189e65ad69d7a57cda05f601694d0a__%s" + "__1c004d06630578e7349964ccccdcfdba__%s" + "__0ac9a58383cf4c1e2ca3db35edf56e4f__%s",
                    logTag,
                    request,
                    message
            );
         } else {
            logMessage = log.warnWith(
                    "__74189e65ad69d7a57cda05f601694d0a__%s" + "__1c004d06630578e7349964ccccdcfdba__%s",
                    logTag,
                    request
            );
         }

         if (logMessage != null) {
            log.withSpan(log.getTagName(), minCount, logMessage);
         } else if (logMessage != null) {
            log.logAt(minCount, logMessage, log.getTagName());
         }
      }
   }

   /**
    * Turns any error into a ClientException, keeping a RequestException's retry flag or otherwise
    * using canRetry, then shuts the client down. Returns false if the client was already closed or
    * dead, and true after shutting it down.
    */
   public final boolean handleError(Exception error, boolean canRetry)
   {
      ClientException exception;
      if(error instanceof ClientException)
      {
         exception = (ClientException)error;
      }
      else if(error instanceof RequestException)
      {
         exception = new ClientException(error.getMessage(), error, ((RequestException)error).retryable);
      }
      else
      {
         exception = new ClientException(error.getMessage(), error, canRetry);
      }
      Object lock = this.lock;
      synchronized(lock){
         // Java monitors are reentrant, so isClosedOrDead and markClosed take lock again without
         // blocking; together they let only the first caller go past this point.
         if(this.isClosedOrDead())
            return false;
         this.markClosed();

         ExtendedLogger log = this.logger;
         if(log != null && log.isEnabled(4)){
            LogMessage logMessage = log.errorWith(exception, "__39bcfd241cc9f62b5365389396ea6690ae5b7ee52efec6fc43a14278c868e2e7__%s__0ac9a58383cf4c1e2ca3db35edf56e4f__%s", error.getMessage(), this);
            if (logMessage != null) {
               log.withSpan(log.getTagName(), 4, logMessage);
            } else if (logMessage != null) {
               log.logAt(4, logMessage, log.getTagName());
            }
         }
      }

      // For each pending entry with a timestamp and a stored triple, its timeout task is removed
      // from the handler and its callback is invoked with the exception. The map is cleared
      // afterwards, so a callback fires at most once here.
      StateHolder holder = this.binderRegistry;
      MessengerClient parent = (MessengerClient) holder.primary;
      WeakHashMap pendingMap = (WeakHashMap) holder.secondary;
      for (IBinder binder : (Set<IBinder>) pendingMap.keySet()) {
         ConcurrentHashMap subMap = (ConcurrentHashMap) pendingMap.get(binder);
         if (subMap != null) {
            subMap.size();
            for (TimestampedValue value : (Collection<TimestampedValue>) subMap.values()) {
               boolean stamped = value.hasTimestamp();
               kotlin.Triple callbackWithTask = (kotlin.Triple) value.value();
               if (stamped && callbackWithTask != null) {
                  kotlin.jvm.functions.Function3 callback2 = (kotlin.jvm.functions.Function3) callbackWithTask.getFirst();
                  Runnable runnable = (Runnable) callbackWithTask.getSecond();
                  if (runnable != null)
                     ((LoggingHandler) parent.handler.getValue()).removeCallbacks(runnable);
                  callback2.invoke(parent, null, exception);
               }
            }
         }
      }
      pendingMap.clear();

      // onShutdown runs before the thread quits. quitSafely still delivers messages that are
      // already due, and the handler then drops every remaining callback and message.
      this.onShutdown.invoke(this, null, exception);
      HandlerThread thread = this.thread;
      if(thread != null)
         thread.quitSafely();
      ((LoggingHandler) this.handler.getValue()).removeCallbacksAndMessages((Object)null);
      // This switches off the debug message logging that onLooperPrepared turned on.
      if(this.options.debugEnabled) {
         Looper looper = this.looper;
         if(looper != null) {
            looper.setMessageLogging(null);
         }
      }

      return true;
   }
}
