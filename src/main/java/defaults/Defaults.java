package defaults;

import app.bundle.BundleHelper;
import app.ipc.Version;

/**
 * Defaults of the message configs.
 */
public final class Defaults {
    /**
     * The protocol version a command answer needs by default: the first one, so every Renbeza app
     * version can answer.
     */
    public static final Version responseMode = BundleHelper.CONTEXT_1;

    private Defaults() {
    }
}
