package keys;

import app.ipc.MessageKey;

/**
 * Message keys of the exchanges within a config action. The stores, store and credentials steps
 * are the step keys of the config actions.
 */
public final class PriorityPresets {
    /** The request-id exchange of a config action: DefaultPresets.requestIdKey with the config manager's dispatch limit (20). */
    public static final MessageKey descriptorMessage = MessageKey.withMinor(DefaultPresets.requestIdKey, 20);
    public static final MessageKey versionMessage = new MessageKey(97, 0);
    public static final MessageKey credentialsMessage = PresetHolder.LOGIN_RENBEZA_STEP;
    public static final MessageKey storesMessage = PresetHolder.CONFIGURE_RENBEZA_STORES;
    public static final MessageKey storeMessage = PresetHolder.CONFIGURE_RENBEZA_STORE;
    public static final MessageKey resultMessage = new MessageKey(101, 0);
    public static final MessageKey failureMessage = new MessageKey(102, 0);

    private PriorityPresets() {
    }
}
