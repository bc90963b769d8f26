// Stand-in for AndroidX LocalBroadcastManager's receiver record (androidx.localbroadcastmanager),
// under the shrunk name that the code uses: the filter and receiver of one registration.
package a0;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

public final class b_2 {

    /** The filter of the registration. */
    public final IntentFilter a;

    /** The registered receiver. */
    public final BroadcastReceiver b;

    /** Set once the registration is removed; a dead record gets no more broadcasts. */
    public volatile boolean d;

    public b_2(IntentFilter filter, BroadcastReceiver receiver) {
        this.a = filter;
        this.b = receiver;
    }
}
