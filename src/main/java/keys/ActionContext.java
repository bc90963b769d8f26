package keys;

import android.os.BaseBundle;

/**
 * A message received or sent over the messenger.
 */
public interface ActionContext extends PresetHolder {
    // Non-null marker: a message of this protocol major carries keyed sections.
    Object ACTIVE = kotlin.Unit.INSTANCE;

    /**
     * The default section (the transaction), or null.
     */
    BaseBundle getBundle();
}
