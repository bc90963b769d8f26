/*
 * A failure tied to one request, carrying that request and a retry flag; the message ends with the
 * request's key, offset and version. In the mask constructor, bit 4 drops the cause and bit 8
 * replaces retryable with whether the request has a callback.
 */
package app.ipc;

import client.internal.Named;
import app.context.ActionContextImpl;
import format.Formatter2;

public class RequestException extends RuntimeException implements Named
{
   public final BundleSource request;
   public final boolean retryable;

   public RequestException(BundleSource request, String message, Throwable cause, boolean retryable)
   {
      // The request must be an ActionContextImpl, since it is cast while building the message.
      super((message != null ? message : "__5c93edd27cf16489fd9ac76e689e261a37902ca1e33b523fcc041a6f8aef5de3__") + " - " + ((ActionContextImpl)request).key + ":" + ((ActionContextImpl)request).offset + ":" + ((ActionContextImpl)request).version);
      this.retryable = retryable;
      try{
         if(cause != null) initCause(cause);
      } catch (Throwable ignored){}
      this.request = request;
   }

   public RequestException(BundleSource request, String message, Exception cause, boolean retryable, int mask)
   {
      this(request, message, (mask & 4) != 0 ? null : cause, (mask & 8) != 0 ? ((ActionContextImpl)request).callback != null : retryable);
   }

   public final String getName()
   {
      return this.request.getName();
   }

   public final String toString()
   {
      return Formatter2.format(this, new Object[] {this.getMessage(), ((ActionContextImpl)this.request).describe(), ((ActionContextImpl)this.request).key, ((ActionContextImpl)this.request).offset, ((ActionContextImpl)this.request).version}, false);
   }
}
