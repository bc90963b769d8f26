/*
 * Holds a boolean value with an optional mark. toString gives the bare value, or for example
 * "true:?" when optional.
 */
package app.dispatch2;

public final class Flags {
   public final boolean optional;
   public final boolean value;

   public Flags(boolean value, boolean optional) {
      this.value = value;
      this.optional = optional;
   }

   @Override
   public final String toString() {
      String result;
      if (this.optional) {
         result = this.value + ":?";
      } else {
         result = String.valueOf(this.value);
      }

      return result;
   }
}
