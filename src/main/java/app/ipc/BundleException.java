/*
 * An IllegalArgumentException for a bundle that could not be handled, carrying its Version;
 * toString renders it as "version: message".
 */
package app.ipc;

import android.os.PersistableBundle;

public final class BundleException extends IllegalArgumentException
   {
      public final Version version;

      public BundleException(Version version, PersistableBundle bundle, Throwable cause)
      {
         // A null bundle, or one whose text is null, gets the fixed message "no data".
         super(bundle != null && bundle.toString() != null ? bundle.toString() : "no data");
         this.version = version;
         try{
            if(cause != null) initCause(cause);
         } catch (Throwable ignored){}
      }

      public final String toString()
      {
         return this.version + ": " + this.getMessage();
      }
   }
