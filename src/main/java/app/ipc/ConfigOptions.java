/*
 * Decodes a bit mask into per-request options. Bit 1 drops the tag. Bit 2 marks the options
 * tagged, but only if a tag remains. Bit 4 disables them. Bit 8 sets quiet to the opposite of
 * tagged instead of using the passed flag. Tagged options report Integer.MIN_VALUE as their
 * minimum count; the rest report null.
 */
package app.ipc;

import app.logging.LogCatOptions;
import logging.OptionalLimits;
import loglevel.LogLevelRule;

public final class ConfigOptions implements OptionalLimits
   {
      public final String name;
      public final boolean tagged;
      public final boolean quiet;
      public final boolean enabled;
      public final Integer priority;

      public final Integer getMinCount()
      {
         return this.priority;
      }

      public ConfigOptions(String tag, boolean persistent, final int mask)
      {
         Integer priority = null;
         if((mask & 1) != 0)
           tag = (String)null;
         boolean tagged = tag != null && (mask & 2) != 0;
         boolean enabled = (mask & 4) == 0;
         // For example, mask 8 with no tag gives quiet=true whatever was passed.
         persistent = (mask & 8) != 0 ? !tagged : persistent;
         if (tagged) {
            LogLevelRule rule = LogCatOptions.defaultFormatter;
            priority = Integer.MIN_VALUE;
         }

         this.name = tag;
         this.tagged = tagged;
         this.enabled = enabled;
         this.quiet = persistent;
         this.priority = priority;
      }
   }
