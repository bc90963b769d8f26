/*
 * A RuntimeException for a client failure, with a flag telling whether the operation may be
 * retried; a null message is replaced by a fixed default.
 */
package app.ipc;

import format.Formatter2;

public final class ClientException extends RuntimeException
{
   public final boolean retryable;

   public ClientException(String message, Exception cause, boolean retryable)
   {
      super(message != null ? message : "__4e45e476e3a05a73f9b7989cfe5d9867__");
      this.retryable = retryable;
      try{
         if(cause != null) initCause(cause);
      } catch (Throwable ignored){}
   }


   public final String toString()
   {
      return Formatter2.format(this, new Object[] {this.getMessage(), this.retryable}, false);
   }
}
