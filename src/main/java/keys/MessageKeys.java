package keys;

import android.os.PersistableBundle;

/**
 * The sections of a message: each is a PersistableBundle stored in the message's data under the
 * section name.
 */
public final class MessageKeys {
    public static final BundleKey transaction = new BundleKey("transaction", PersistableBundle.class);
    public static final BundleKey failure = new BundleKey("failure", PersistableBundle.class);
    public static final BundleKey posData = new BundleKey("posData", PersistableBundle.class);
    public static final BundleKey payload = new BundleKey("payload", PersistableBundle.class);

    private MessageKeys() {
    }
}
