/*
 * A two-part version, ordered by major then minor and printed as "major.minor".
 */
package app.ipc;

public final class Version implements Comparable
   {
      public final int major;
      public final int minor;

      /**
       * The constructor takes minor first, so new Version(3, 1) is version 1.3.
       */
      public Version(int minor, int major)
      {
         super();
         this.major = major;
         this.minor = minor;
      }

      public final String toString()
      {
         return this.major + "." + this.minor;
      }

      public final int hashCode()
      {
         return this.major * this.minor;
      }

      public final boolean equals(Object obj)
      {
         if(!(obj instanceof Version))
            return false;
         if(this == obj)
            return true;
         Version other = (Version)obj;
         return this.minor == other.minor && this.major == other.major;
      }

      public final int compareVersions(Version that)
      {
         int signum;
         // For example, comparing 2.0 with 1.9 gives signum(2-1)=1, so 2.0 is greater without
         // looking at minor.
         signum = Integer.signum(this.major - that.major);
         return signum != 0 ? signum : Integer.signum(this.minor - that.minor);
      }

      @Override
      public final int compareTo(Object o)
      {
         return this.compareVersions((Version)o);
      }
   }
