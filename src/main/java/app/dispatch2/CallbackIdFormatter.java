/*
 * Exposes one shared ConfigFactory, built from CallbackIds.INSTANCE and an instance of this class,
 * and static helpers that render callback ids through it.
 */
package app.dispatch2;

import io.renbeza.client.meta.CallbackIds;

import common.ConfigFactory;

public final class CallbackIdFormatter {
    public static final ConfigFactory formatter = new ConfigFactory(new Object[]{CallbackIds.INSTANCE, new CallbackIdFormatter()});

    public static String defaultFormat() {
        // Formats the fixed id 110 with the flag set to true, whereas formatCallbackId always
        // passes false.
        return formatter.format(110, true);
    }

    public static String formatCallbackId(Integer callbackId) {
        return formatter.format(callbackId, false);
    }

    // The same formatter and lookups under the names their callers use.
    public static final ConfigFactory config = formatter;

    public static String describe(Integer callbackId) {
        return formatCallbackId(callbackId);
    }

    public static String format(Integer callbackId) {
        return formatCallbackId(callbackId);
    }
}
