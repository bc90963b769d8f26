package bundles;

import android.os.PersistableBundle;

import app.bundle.BundleHelper;

/**
 * Holds a PersistableBundle (object) and puts values into it by key, each in the bundle type
 * that fits it (BundleHelper.putAny).
 */
public final class ObjectPool {
    public final Object object;

    /**
     * Bit 1 of defaults stands for a missing bundle: a new empty one is held then.
     */
    public ObjectPool(PersistableBundle bundle, int defaults) {
        this.object = (defaults & 1) != 0 || bundle == null ? new PersistableBundle() : bundle;
    }

    public final void put(String key, Object value) {
        BundleHelper.putAny(key, value, (PersistableBundle) this.object);
    }
}
