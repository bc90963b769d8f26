// Stand-in for AndroidX Core's NotificationCompat.Builder under its shrunk name z.g (not served by
// the registries here): the fields that HttpServerService sets, and a() building a platform
// android.app.Notification through android.app.Notification.Builder.
package z;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.drawable.Icon;

import androidx.core.graphics.drawable.IconCompat;

import java.util.ArrayList;

public class g {

    public Context a;
    /** Actions. */
    public ArrayList b;
    /** Persons. */
    public ArrayList c_2;
    /** Invisible actions. */
    public ArrayList d;
    /** Content title. */
    public CharSequence e;
    /** Content text. */
    public CharSequence f;
    /** Content intent. */
    public PendingIntent g;
    /** Large icon. */
    public IconCompat h_2;
    /** Show the time stamp. */
    public boolean i;
    /** Channel id. */
    public String k;
    /** Priority (Notification.PRIORITY_*). */
    public int l;
    /** Allow system generated contextual actions. */
    public boolean m;
    /** The notification whose fields (icon, when, flags, sound, vibration) are set directly. */
    public Notification n;
    /** People. */
    public ArrayList o;

    public g() {
    }

    /** Builds the notification. */
    @SuppressWarnings("deprecation")
    public Notification a() {
        Notification base = n != null ? n : new Notification();
        Notification.Builder builder = new Notification.Builder(a, k)
                .setWhen(base.when)
                .setShowWhen(i)
                .setSmallIcon(base.icon)
                .setContentTitle(e)
                .setContentText(f)
                .setContentIntent(g)
                .setOngoing((base.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                .setOnlyAlertOnce((base.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                .setAutoCancel((base.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                .setDefaults(base.defaults)
                .setVibrate(base.vibrate)
                .setPriority(l)
                .setAllowSystemGeneratedContextualActions(m);
        Icon large = h_2 != null ? h_2.toIcon() : null;
        if (large != null) {
            builder.setLargeIcon(large);
        }
        Notification built = builder.build();
        built.flags |= base.flags;
        return built;
    }
}
