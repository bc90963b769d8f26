// Stand-in for AndroidX Core's CallbackWithHandler runnable that reports a failed font request,
// under the shrunk name font.FailureTask (not served by the registries here).
package font;

import graphics.FontCallback;

public final class FailureTask implements Runnable {

    public final int reason;
    public final int kind;
    public final FontCallback callback;

    public FailureTask(int reason, int kind, FontCallback callback) {
        this.reason = reason;
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.onTypefaceRequestFailed(reason);
    }
}
