package app.dispatch2;

import io.renbeza.client.meta.CallbackIds;

import util.ConfigFactory;

public final class CallbackIdFormatter {
    /**
     * Shared by the failure messages, which format with the flag set, while formatCallbackId
     * passes it clear.
     */
    public static final ConfigFactory formatter = new ConfigFactory(new Object[]{CallbackIds.INSTANCE, new CallbackIdFormatter()});

    public static String defaultFormat() {
        return formatter.format(110, true);
    }

    public static String formatCallbackId(Integer callbackId) {
        return formatter.format(callbackId, false);
    }
}
