package keys;

import android.os.PersistableBundle;

/**
 * A keyed message whose failure section is read as its extras.
 */
public interface KeyedBundleSource extends KeyGroupHolder {

    default PersistableBundle getExtras() {
        return bundleFor(MessageKeys.failure);
    }
}
