// Stand-in for AndroidX LocalBroadcastManager (androidx.localbroadcastmanager), under the shrunk
// name that the code uses: broadcasts within the process, delivered on the main looper through an
// android.os.Handler. Callers register and unregister by editing the maps b and c under b's lock.
package a0;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;

public final class c {

    private static final Object LOCK = new Object();
    private static c instance;

    private final Context context;
    private final Handler handler;

    /** Receiver to its records. */
    public final HashMap b = new HashMap();

    /** Action to the records whose filter names it. */
    public final HashMap c = new HashMap();

    private c(Context context) {
        this.context = context;
        this.handler = new Handler(Looper.getMainLooper());
    }

    /** The process-wide instance. */
    public static c a(Context context) {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new c(context.getApplicationContext());
            }
            return instance;
        }
    }

    /**
     * Posts the intent to every live receiver whose filter matches it; they receive it on the
     * main thread. Returns whether any receiver matched.
     */
    public boolean sendBroadcast(Intent intent) {
        String action = intent.getAction();
        ArrayList<b_2> matched = new ArrayList<>();
        synchronized (this.b) {
            ArrayList records = (ArrayList) this.c.get(action);
            if (records == null) {
                return false;
            }
            for (Object o : records) {
                b_2 record = (b_2) o;
                if (!record.d && record.a.match(action, intent.resolveTypeIfNeeded(context.getContentResolver()),
                        intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0) {
                    matched.add(record);
                }
            }
        }
        if (matched.isEmpty()) {
            return false;
        }
        handler.post(() -> {
            for (b_2 record : matched) {
                if (!record.d) {
                    BroadcastReceiver receiver = record.b;
                    receiver.onReceive(context, intent);
                }
            }
        });
        return true;
    }
}
