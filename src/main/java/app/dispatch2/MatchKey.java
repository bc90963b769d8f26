/*
 * Immutable match key built from a code, an index, an enabled flag, a policy, a level cap, a
 * privilege and two version values. The constructor uses mask bits to replace some arguments with
 * defaults, and toString renders the key as a colon-separated string.
 */
package app.dispatch2;

import client.internal.StateCheck;
import kotlin.jvm.functions.Function2;
import io.renbeza.client.Privilege;
import io.renbeza.client.Privileges;
import text.Strings;

public final class MatchKey {
   public final int code;
   public final boolean enabled;
   public final int index;
   public final Integer maxLevel;
   public final Function2 policy;
   public final Privilege privilege;
   public final Version scope;
   public final app.ipc.Version filter;
   public final boolean strict;

   // The mask bits select defaults for omitted arguments.
   public MatchKey(
      int code,
      Integer index,
      boolean enabled,
      Function2 policy,
      Integer maxLevel,
      Privileges privileges,
      Version scope,
      app.ipc.Version filter,
      int mask
   ) {
      // Mask bit 16 discards the given policy and uses StateCheck.FLAG_CHECK.
      Function2 actualPolicy = (mask & 16) != 0 ? StateCheck.FLAG_CHECK : policy;
      // strict is true unless mask bit 8 is set; for example, mask 24 yields FLAG_CHECK and strict
      // false.
      boolean strict = (mask & 8) == 0;
      // Mask bit 64 stores a null privilege whatever was passed.
      Privileges actualPrivileges = (mask & 64) != 0 ? null : privileges;
      this.code = code;
      this.enabled = enabled;
      this.strict = strict;
      this.policy = actualPolicy;
      this.maxLevel = maxLevel;
      this.privilege = actualPrivileges;
      this.scope = scope;
      this.filter = filter;
      // A null index is stored as 0.
      this.index = index != null ? index.intValue() : 0;
   }

   @Override
   public final String toString() {
      int code = this.code;
      // For example, code 5, index 2, enabled true, mask 8 and every optional value null gives
      // "5-2:true". Codes of zero or less are formatted with Strings.prefix on their absolute
      // value and "~".
      String result = (code > 0 ? String.valueOf(code) : Strings.prefix(Math.abs(code), "~")) + "-" + this.index + ":" + this.enabled;
      if (this.strict) {
         result = Strings.append(result, ":?");
      }

      Integer maxLevel = this.maxLevel;
      if (maxLevel != null) {
         result = result + ":<=" + maxLevel;
      }

      Version scope = this.scope;
      if (scope != null) {
         result = result + ":" + scope;
      }

      app.ipc.Version filter = this.filter;
      if (filter != null) {
         result = result + ":" + filter;
      }

      Privilege privilege = this.privilege;
      if (privilege != null) {
         return result + ":" + privilege;
      }

      return result;
   }
}
