package sk.meldelor.remoteterminal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Log.d("BootReceiver", "Zacina...");
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs.getBoolean("isApiServerStarted", false)) {
                Intent serviceIntent = new Intent(context, HttpServerService.class);
                context.startForegroundService(serviceIntent);
            }
        }
        Log.d("BootReceiver", "Konci.");
    }
}
