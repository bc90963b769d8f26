package keys;

import android.os.PersistableBundle;

import app.ipc.MessageKey;

/**
 * A keyed message as the config actions see it, and the message keys of those actions, with the
 * config manager's receiver id (its dispatch limit, 20) as their minor: the app's steps of a
 * request (stores to choose from, credentials) come under it.
 */
public interface PresetHolder extends KeyedBundleSource {
    MessageKey CONFIGURE_RENBEZA = new MessageKey(64, 20);
    MessageKey CONFIGURE_AT_RENBEZA = new MessageKey(65, 20);
    MessageKey CONFIGURE_RENBEZA_STORE = new MessageKey(66, 20);
    MessageKey CONFIGURE_RENBEZA_STORES = new MessageKey(67, 20);
    MessageKey GET_CAPABILITIES = new MessageKey(68, 20);
    MessageKey GET_RENBEZA_KEY = new MessageKey(69, 20);
    MessageKey GET_RUNTIME = new MessageKey(70, 20);
    MessageKey GET_STORE = new MessageKey(71, 20);
    MessageKey GET_STORES = new MessageKey(72, 20);
    MessageKey LAUNCH_RENBEZA = new MessageKey(73, 20);
    MessageKey LOGIN_RENBEZA = new MessageKey(74, 20);
    MessageKey LOGIN_AT_RENBEZA = new MessageKey(75, 20);
    MessageKey LOGIN_RENBEZA_STEP = new MessageKey(76, 20);

    /**
     * The failure section of the message, or null when it carries none.
     */
    default PersistableBundle getKey() {
        return getExtras();
    }
}
