/*
 * The thread that runs the client's looper. run hands control to Formatter2.dispatch, and
 * onLooperPrepared publishes the looper into the client's volatile field, which ComponentSupplier
 * waits on. In debug mode the looper logs its messages through the client's logger.
 */
package app.ipc;

import android.os.HandlerThread;
import android.os.Looper;

import app.dispatch.TaggedLambda;
import format.Formatter2;

public final class LooperThread extends HandlerThread
{
   public final MessengerClient owner;

   public LooperThread(MessengerClient owner)
   {
      // The thread takes the client's log tag as its name.
      super(owner.logTag);
      this.owner = owner;
   }

   // Lets the task started from run() execute HandlerThread's own looper loop.
   public static final void runSuper(LooperThread thread)
   {
      thread.superRun();
   }

   public final String toString()
   {
      return Formatter2.format(this, new Object[] {getName()}, !isAlive() || getThreadId() == -1);
   }

   public final void onLooperPrepared()
   {
      MessengerClient owner = this.owner;
      Looper looper = this.owner.looper = getLooper();
      if (this.owner.options.debugEnabled)
         looper.setMessageLogging(owner.logger);
   }

   public final void run()
   {
      MessengerClient owner = this.owner;
      Formatter2.dispatch(owner, null, new TaggedLambda(this, owner, 18), 7);
   }

   private void superRun()
   {
      super.run();
   }
}
