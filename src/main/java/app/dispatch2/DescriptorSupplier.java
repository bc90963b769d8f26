/*
 * Computes one of three values from a BaseDescriptor, chosen by the index fixed at construction.
 * Index 0 parses the app version into a Version or null, 1 serializes the descriptor as JSON
 * through ClientFactory, and any other index builds a display string with Formatter2. Every call
 * recomputes its value; nothing is kept between calls.
 */
package app.dispatch2;

import client.internal.ClientSupport;
import format.Formatter2;
import java.util.ArrayList;
import factory.ClientFactory;

public final class DescriptorSupplier extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {

    public final BaseDescriptor source;
    public final int index;

    public DescriptorSupplier(final BaseDescriptor source, final int index) {
        super(0);
        this.index = index;
        this.source = source;
    }

    @Override
    public final Object invoke() {
        switch (this.index) {
            case 0: {
                // Parses the app version into at most three numeric parts, decimal first and hex as fallback.
                final Iterable<String> parts = kotlin.text.StringsKt.split(this.source.getAppVersion(), new String[]{"."}, false, 0);
                // Sized from the part count when known, and gets one entry per part, with null
                // where neither radix parses.
                final ArrayList<Integer> numbers = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(parts, 10));
                for (String it : parts) {
                    Integer number = ClientSupport.parseIntOrNull(10, it);
                    if (number == null) {
                        number = ClientSupport.parseIntOrNull(16, it);
                    }
                    numbers.add(number);
                }
                Version version = null;
                switch (numbers.size()) {
                    case 0:
                        break;
                    case 1: {
                        final Integer major = numbers.get(0);
                        if (major != null) {
                            version = new Version(major, 0);
                        }
                        break;
                    }
                    case 2: {
                        final Integer major = numbers.get(0);
                        if (major != null) {
                            final Integer minor = numbers.get(1);
                            if (minor != null) {
                                version = new Version(major, minor);
                            }
                        }
                        break;
                    }
                    default: {
                        final Integer major = numbers.get(0);
                        if (major != null) {
                            final Integer minor = numbers.get(1);
                            if (minor != null) {
                                final Integer patch = numbers.get(2);
                                if (patch != null) {
                                    version = new Version(major, minor, patch);
                                }
                            }
                        }
                        break;
                    }
                }
                return version;
            }
            case 1: {
                final OutputBuilder ob = new JsonWriter(3, null);
                ClientFactory.writeDescriptor(ob, this.source);
                // The built value is cast to String, which fails with ClassCastException if the
                // writer returns anything else.
                return (String) ob.build();
            }
            default: {
                String result;
                // AppSdkInfo sources also show SDK description, minimum and target SDK, and pass
                // their own needsCompat flag; other descriptors show SDK, app and origin with the
                // flag false.
                if (this.source instanceof AppSdkInfo) {
                    final AppSdkInfo info = (AppSdkInfo) this.source;
                    result = Formatter2.format(this.source, "Descriptor", new Object[]{info.sdkDescription, info.getApp(), info.origin, info.sdkInt, info.applicationInfo.minSdkVersion, info.targetSdk}, info.needsCompat);
                } else {
                    result = Formatter2.format(this.source, "Descriptor", new Object[]{this.source.getSdk(), this.source.getApp(), this.source.origin}, false);
                }
                return result;
            }
        }
    }
}
