/*
 * A Handler on the client's looper that holds its owning MessengerClient only weakly. When a
 * message cannot be queued, it logs the message's identity, marks itself not alive and closes the
 * owner, after which isConnected and isClosedOrDead report the client as down. Its name is
 * computed lazily.
 */
package app.ipc;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

import client.internal.Named;
import client.internal.ProxyCall;
import logging.ExtendedLogger;

public final class LoggingHandler extends Handler implements Named
{
   public final WeakReference owner;
   public boolean alive;
   public final ExtendedLogger log;
   public final Object nameHolder;

   public LoggingHandler(MessengerClient owner, ExtendedLogger log)
   {
      // The looper comes from the owner's looper lazy, which waits for the client's thread to
      // prepare it.
      super((Looper)owner.handlerLazy.getValue(), owner.handlerFactory);
      this.log = log;
      this.nameHolder = kotlin.LazyKt.lazy(kotlin.LazyThreadSafetyMode.NONE, new ProxyCall(16, this));
      this.owner = new WeakReference<>(owner);
      this.alive = true;
   }

   public final String getName()
   {
      return (String)((kotlin.Lazy)nameHolder).getValue();
   }

   public final String toString()
   {
      return getName();
   }

   public final boolean sendMessageAtTime(Message msg, long uptimeMillis)
   {
      // The what code is split into a major part (upper bits) and a minor part (low byte); for
      // example, what 0x0102 gives major 1 and minor 2.
      MessageKey msgId = new MessageKey(msg.what >>> 8, (byte)msg.what);
      boolean result = super.sendMessageAtTime(msg, uptimeMillis);
      if (!result)
      {
         MessengerClient owner = (MessengerClient)this.owner.get();
         IllegalStateException x = new IllegalStateException("__bf42ca0382839f795ed6b5a1d6b46b62304a7ffe84b73613a4e0404a5345b57e__");
         // arg2 carries a signed offset where a negative value means inclusive, so -4 becomes
         // offset 4, inclusive.
         log.logErrorMessage(6, x, "__acb2d80ff126acf0b48a4a57d64c774a7c9fe5d944893b8446e7728e3cf5ffda4d5b8b51e9f55521546c4ebc13900ca9__%s__0ac9a58383cf4c1e2ca3db35edf56e4f__%s__1c004d06630578e7349964ccccdcfdba__%s__0ac9a58383cf4c1e2ca3db35edf56e4f__%s", new Object[] {msgId, new app.ipc.DirectedOffset(msg.arg2 >= 0 ? msg.arg2 : -msg.arg2, msg.arg2 < 0), owner != null && owner.thread != null ? owner.thread : "?", owner != null ? owner : "?"});
         this.alive = false;
         if(owner != null) owner.markClosed();
      }
      return result;
   }

}
