package keys;

import android.os.PersistableBundle;

import app.ipc.BundleSource;

/**
 * A message made of keyed sections (see KeyGroup).
 */
public interface KeyGroupHolder extends BundleSource {
    KeyGroup instance = new KeyGroup();

    /**
     * The section stored under key, or null when the message has none.
     */
    PersistableBundle bundleFor(BundleKey key);
}
