/*
 * Describes an app and SDK pair for one origin tier. The constructor sets up three lazy holders
 * for the parsed app version, the string form and the JSON form, so each is built on first use and
 * then reused. toOutput returns a cached form, builds a CSV or bundle through
 * ClientFactory.writeDescriptor, or defers to ClientSupport. Equality and hashing rest on the SDK
 * and app strings.
 */
package app.dispatch2;

import android.os.PersistableBundle;

import factory.ClientFactory;
import client.internal.ClientSupport;
import io.renbeza.client.Descriptor;
import io.renbeza.client.OutputType;
import io.renbeza.client.OutputTypes;
import io.renbeza.client.OutputUtil;
import io.renbeza.client.Tier;
import text.Strings;

import java.util.Objects;

public abstract class BaseDescriptor implements Descriptor {
  public final Tier origin;
  public final Object versionLazy;
  public final Object stringLazy;
  public final Object jsonLazy;

  public BaseDescriptor(Tier origin) {
    this.origin = origin;
    DescriptorSupplier versionSupplier = new DescriptorSupplier(this, 0);
    // In PUBLICATION mode several threads may run a supplier at once on first access, but only one
    // result is stored and every caller then sees that one.
    kotlin.LazyThreadSafetyMode mode = kotlin.LazyThreadSafetyMode.PUBLICATION;
    versionLazy = kotlin.LazyKt.lazy(mode, versionSupplier);
    stringLazy = kotlin.LazyKt.lazy(mode, new DescriptorSupplier(this, 2));
    // The int given to each DescriptorSupplier is what sets the three suppliers apart: 0 feeds the
    // version, 2 the string, 1 the JSON.
    jsonLazy = kotlin.LazyKt.lazy(mode, new DescriptorSupplier(this, 1));
  }

  @Override
  public final Boolean appVersionAtLeast(int major, int minor, int revision) {
    Version appVer = (Version) ((kotlin.Lazy) versionLazy).getValue();
    // Yields null, not false, when the cached version is null; otherwise true when the app version
    // is at least the given one, e.g. 1.8.0 against (1, 7, 0) gives true.
    return appVer != null ? appVer.compareVersion(new Version(major, minor, revision)) >= 0 : null;
  }

  @Override
  public final String getApp() {
    String appId = getAppId();
    // A null or blank ID gives "name: version"; any other ID gives "name: version (id)".
    if (appId == null || kotlin.text.StringsKt.isBlank(appId)) {
      return Strings.concat(getAppName(), ": ", getAppVersion());
    }
    return getAppName() + ": " + getAppVersion() + " (" + getAppId() + ')';
  }

  @Override
  public final Tier getOrigin() {
    return origin;
  }

  @Override
  public final boolean immutable() {
    return true;
  }

  @Override
  public final Object toOutput(OutputType outputType, Integer bomIndex, Integer indent, String unused) {
    // Comparisons use the type returned by OutputUtil.delegate, while the fallback below still
    // receives the original outputType.
    OutputType type = OutputUtil.delegate(outputType);
    if (kotlin.jvm.internal.Intrinsics.areEqual(type, OutputTypes.STRING)) {
      return (String) ((kotlin.Lazy) stringLazy).getValue();
    } else if (kotlin.jvm.internal.Intrinsics.areEqual(type, OutputTypes.SHORT_STRING)) {
      return Strings.concat(getApp(), " / ", getSdk());
    } else if (kotlin.jvm.internal.Intrinsics.areEqual(type, OutputTypes.JSON)) {
      return (String) ((kotlin.Lazy) jsonLazy).getValue();
    } else if (kotlin.jvm.internal.Intrinsics.areEqual(type, OutputTypes.CSV)) {
      // CSV and bundle output are rebuilt on every call; only the string and JSON forms are
      // cached.
      OutputBuilder out = new CsvWriter(null, bomIndex, 13);
      ClientFactory.writeDescriptor(out, this);
      return (String) out.build();
    } else if (kotlin.jvm.internal.Intrinsics.areEqual(type, OutputTypes.BUNDLE)) {
      OutputBuilder out = new BundleOutput(3, null);
      ClientFactory.writeDescriptor(out, this);
      return (PersistableBundle) out.build();
    } else {
      return ClientSupport.convertOutput(outputType, this, bomIndex, indent, unused);
    }
  }

  @Override
  public final String toString() {
    return (String) ((kotlin.Lazy) stringLazy).getValue();
  }

  @Override
  public final int hashCode() {
    return Objects.hash(getSdk(), getApp());
  }

  @Override
  public final boolean equals(Object obj) {
    // Requires the exact same runtime class, which also rejects null before the cast below.
    if (!kotlin.jvm.internal.Intrinsics.areEqual(obj == null ? null : obj.getClass(), getClass())) return false;
    if (this == obj) return true;
    Descriptor descriptor = (BaseDescriptor) obj;
    return kotlin.jvm.internal.Intrinsics.areEqual(getSdk(), descriptor.getSdk()) && kotlin.jvm.internal.Intrinsics.areEqual(getApp(), descriptor.getApp()) && origin == descriptor.getOrigin();
  }
}
