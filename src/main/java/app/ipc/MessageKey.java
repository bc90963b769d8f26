/*
 * A two-part message identifier, major and minor, compared on both parts, with a display name
 * built on first toString. withMinor makes a new key that keeps the major part.
 */
package app.ipc;

import client.internal.ProxyCall;

public final class MessageKey
   {
      public final int major;
      public final int minor;

      public final Object name;

      public MessageKey(int major, int minor)
      {
         super();
         this.major = major;
         this.minor = minor;
         // NONE mode leaves the lazy unsynchronized, so it is meant to be read from one thread.
         name = kotlin.LazyKt.lazy(kotlin.LazyThreadSafetyMode.NONE, new ProxyCall(17, this));
      }

      public final int hashCode()
      {
         // For example, major 1 and minor 2 hash to 33.
         return Integer.hashCode(major) * 31 + Integer.hashCode(minor);
      }

      public final boolean equals(Object other)
      {
         if(this == other)
            return true;
         if(!(other instanceof MessageKey))
            return false;
         MessageKey that = (MessageKey)other;
         if(major != that.major)
            return false;
         return minor == that.minor;
      }

      public final String toString()
      {
         return (String)((kotlin.Lazy)name).getValue();
      }

      public static MessageKey withMinor(MessageKey instance, int minor)
      {
         int major = instance.major;
         return new MessageKey(major, minor);
      }
   }
