/*
 * Orders versions by major, then minor, then a lazily computed sort key. The key comes from the
 * suffix when it parses as a decimal integer and from revision otherwise. Equality and hashing use
 * major, minor and suffix, and toString prints the suffix only when ClientUtil.available accepts
 * it.
 */
package app.dispatch2;

import io.renbeza.client.ClientUtil;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.jvm.internal.Intrinsics;

import java.util.Objects;

/**
 * Version made of major and minor numbers and an optional suffix.
 */
public final class Version
    implements Comparable {

  public final Object sortKey;
  public final int major, minor, revision;
  public final String suffix;

  public Version(int major, int minor) {
    this(major, minor, "", 0);
  }

  public Version(int major, int minor, int revision) {
    // The revision becomes the suffix, so its sort key is that same number.
    this(major, minor, String.valueOf(revision), 0);
  }

  public Version(int major, int minor, String suffix, int revision) {
    this.major = major;
    this.minor = minor;
    this.suffix = suffix;
    this.revision = revision;
    // Mode SYNCHRONIZED: the first access is synchronized.
    this.sortKey = LazyKt.lazy(LazyThreadSafetyMode.SYNCHRONIZED, () -> {
      try {
        return Integer.parseInt(suffix, 10);
      } catch (NumberFormatException x) {
        return revision;
      }
    });
  }

  public final int compareVersion(Version o) {
    // major
    int compared = Integer.signum(this.major - o.major);
    if (compared != 0) {
      return compared;
    }
    // minor
    compared = Integer.signum(this.minor - o.minor);
    if (compared != 0) {
      return compared;
    }
    // extract revision
    return Integer.signum(((Number) ((Lazy) this.sortKey).getValue()).intValue()
        - ((Number) ((Lazy) o.sortKey).getValue()).intValue());
  }

  @Override
  public int compareTo(Object o) {
    return compareVersion((Version) o);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Version)) {
      return false;
    }
    if (o == this) {
      return true;
    }
    Version other = (Version) o;
    return
        (this.major == other.major) &&
        (this.minor == other.minor) &&
        Intrinsics.areEqual(this.suffix, other.suffix);
  }

  @Override
  public int hashCode() {
    return Objects.hash(this.major, this.minor, this.suffix);
  }

  @Override
  public String toString() {
    return !ClientUtil.available(this.suffix)
        ? (this.major + "." + this.minor)
        : (this.major + "." + this.minor + "." + this.suffix);
  }

}
