// Stand-in for the Renbeza payment app (package io.renbeza.sandbox), a device-side host that can't be
// had here: its service, which the SDK finds, binds and talks to over a Messenger. onBind returns
// the binder of a Messenger whose handler (on the service's own thread) answers the SDK's protocol:
// io.renbeza.sandbox.SandboxProtocol, which is built on the SDK's keys and bundle codecs and is
// looked up by name so that this file builds without them. State is kept in memory.
package io.renbeza.sandbox;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Messenger;
import android.util.Log;

public class ServerService extends Service {
    static final String TAG = "RenbezaSandbox";
    static final String PROTOCOL = "io.renbeza.sandbox.SandboxProtocol";

    public final SandboxState state = new SandboxState();
    public final Ledger ledger = new Ledger();
    /** Reads and writes transaction payloads; SandboxProtocol sets BundleTransactionCodec. */
    public TransactionCodec codec;
    /** The most items that one reply carries: a longer list goes in chunks. */
    public int chunkLimit = 100;
    /** How long a payment, refund or cancellation waits for the card before it is taken (0: at once); an abort stops it. */
    public long cardMillis;
    /** The thread that answers the SDK's messages (its looper can be held back). */
    public HandlerThread thread;
    private Messenger messenger;

    @Override
    public void onCreate() {
        super.onCreate();
        thread = new HandlerThread(TAG);
        thread.start();
        messenger = new Messenger(new Handler(thread.getLooper(), protocol()));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        thread.quitSafely();
        super.onDestroy();
    }

    /** The messenger that the SDK sends to; replies carry it, so the SDK matches them. */
    public Messenger messenger() {
        return messenger;
    }

    private Handler.Callback protocol() {
        try {
            return (Handler.Callback) Class.forName(PROTOCOL).getConstructor(ServerService.class).newInstance(this);
        } catch (ReflectiveOperationException | LinkageError e) {
            Log.e(TAG, "no protocol: " + PROTOCOL, e);
            return message -> {
                Log.w(TAG, "not answered: " + message);
                return true;
            };
        }
    }
}
