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

/**
 * Version, string and JSON forms are computed lazily. immutable() is always true.
 */
public abstract class BaseDescriptor implements Descriptor {
  public final Tier origin;
  public final Object versionLazy;
  public final Object stringLazy;
  public final Object jsonLazy;

  public BaseDescriptor(Tier origin) {
    this.origin = origin;
    DescriptorSupplier versionSupplier = new DescriptorSupplier(this, 0);
    V0.f_2 mode = V0.f_2.PUBLICATION;
    // Supplier kinds: 0 gives the version, 2 the string form, 1 the JSON form.
    versionLazy = V0.a_2.z(mode, versionSupplier);
    stringLazy = V0.a_2.z(mode, new DescriptorSupplier(this, 2));
    jsonLazy = V0.a_2.z(mode, new DescriptorSupplier(this, 1));
  }

  @Override
  public final Boolean appVersionAtLeast(int major, int minor, int revision) {
    Version appVer = (Version) ((V0.e_2) versionLazy).getValue();
    // Returns null, not false, when the app version is unknown. App 1.9.11 checked against (1, 9,
    // 1) gives true.
    return appVer != null ? appVer.compareVersion(new Version(major, minor, revision)) >= 0 : null;
  }

  @Override
  public final String getApp() {
    String appId = getAppId();
    // When the app id is null or fails the b0 check, the " (id)" suffix is left off.
    if (appId == null || n1.e_2.b0(appId)) {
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
    OutputType type = OutputUtil.delegate(outputType);
    // STRING and JSON reuse the lazy values, while CSV and BUNDLE are rebuilt on each call. Other
    // types go to convertOutput.
    if (g1.g.a(type, OutputTypes.STRING)) {
      return (String) ((V0.e_2) stringLazy).getValue();
    } else if (g1.g.a(type, OutputTypes.SHORT_STRING)) {
      return Strings.concat(getApp(), " / ", getSdk());
    } else if (g1.g.a(type, OutputTypes.JSON)) {
      return (String) ((V0.e_2) jsonLazy).getValue();
    } else if (g1.g.a(type, OutputTypes.CSV)) {
      OutputBuilder out = new CsvWriter(null, bomIndex, 13);
      ClientFactory.writeDescriptor(out, this);
      return (String) out.build();
    } else if (g1.g.a(type, OutputTypes.BUNDLE)) {
      OutputBuilder out = new BundleOutput(3, null);
      ClientFactory.writeDescriptor(out, this);
      return (PersistableBundle) out.build();
    } else {
      return ClientSupport.convertOutput(outputType, this, bomIndex, indent, unused);
    }
  }

  @Override
  public final String toString() {
    return (String) ((V0.e_2) stringLazy).getValue();
  }

  @Override
  public final int hashCode() {
    // Hashes sdk and app only; equals also compares origin, so equal objects still share a hash.
    return Objects.hash(getSdk(), getApp());
  }

  @Override
  public final boolean equals(Object obj) {
    // The classes must match exactly, so two different subclasses are never equal.
    if (!g1.g.a(obj == null ? null : obj.getClass(), getClass())) return false;
    if (this == obj) return true;
    Descriptor descriptor = (BaseDescriptor) obj;
    return g1.g.a(getSdk(), descriptor.getSdk()) && g1.g.a(getApp(), descriptor.getApp()) && origin == descriptor.getOrigin();
  }
}
