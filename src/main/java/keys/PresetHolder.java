package keys;

import android.os.PersistableBundle;

import app.ipc.MessageKey;

/**
 * A keyed message as the config actions see it, and the message keys of those actions.
 */
public interface PresetHolder extends KeyedBundleSource {
    MessageKey CONFIGURE_RENBEZA = new MessageKey(64, 0);
    MessageKey CONFIGURE_AT_RENBEZA = new MessageKey(65, 0);
    MessageKey CONFIGURE_RENBEZA_STORE = new MessageKey(66, 0);
    MessageKey CONFIGURE_RENBEZA_STORES = new MessageKey(67, 0);
    MessageKey GET_CAPABILITIES = new MessageKey(68, 0);
    MessageKey GET_RENBEZA_KEY = new MessageKey(69, 0);
    MessageKey GET_RUNTIME = new MessageKey(70, 0);
    MessageKey GET_STORE = new MessageKey(71, 0);
    MessageKey GET_STORES = new MessageKey(72, 0);
    MessageKey LAUNCH_RENBEZA = new MessageKey(73, 0);
    MessageKey LOGIN_RENBEZA = new MessageKey(74, 0);
    MessageKey LOGIN_AT_RENBEZA = new MessageKey(75, 0);
    MessageKey LOGIN_RENBEZA_STEP = new MessageKey(76, 0);

    /**
     * The failure section of the message, or null when it carries none.
     */
    default PersistableBundle getKey() {
        return getExtras();
    }
}
