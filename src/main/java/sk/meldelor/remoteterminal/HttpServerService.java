package sk.meldelor.remoteterminal;

import a0.b_2;
import a0.c;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.TextView;

import androidx.core.graphics.drawable.IconCompat;

import app.connect.ServiceIntentQueue;

import f.v_2;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;

import notifier.ServiceNotifier;

import org.json.JSONException;
import org.json.JSONObject;

import app.payment.ServiceBinder;

import status.StatusUpdate;

import task.LayoutUpdateTask;

import z.g;

public class HttpServerService extends Service {

    public static final int DEFAULT_STATE = 0;

    public volatile boolean waiting;

    public String resultMessage;
    public String resultCode;

    public final v_2 paymentReceiver = new v_2(1, this);
    public PowerManager.WakeLock wakeLock;

    public final String requestPayment(HttpServerService service, String amount, String currency) throws JSONException {
        c bm = c.a(service);

        IntentFilter filter = new IntentFilter("RenbezaPaymentData");

        synchronized(bm.b) {
            b_2 reg = new b_2(filter, this.paymentReceiver);
            ArrayList filters = (ArrayList)bm.b.get(this.paymentReceiver);
            if(filters == null) {
                filters = new ArrayList(1);
                bm.b.put(this.paymentReceiver, filters);
            }

            filters.add(reg);

            for(int i = 0; i < filter.countActions(); ++i) {
                String action = filter.getAction(i);
                filters = (ArrayList)bm.c.get(action);
                if(filters == null) {
                    filters = new ArrayList(1);
                    bm.c.put(action, filters);
                }

                filters.add(reg);
            }
        }

        waiting = true;

        Intent intent = new Intent(service, ActivityRenbeza.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("amount", amount);
        intent.putExtra("currency", currency);

        service.startActivity(intent);

        // Block until the waiting flag is cleared
        while(waiting == true) {
            try {
                Thread.sleep(100L);
            } catch(Exception e) {

            }
        }

        String foundPackage = null;
        try {
            service.getPackageManager().getPackageInfo("io.renbeza", 0);
            foundPackage = "io.renbeza";
        } catch (PackageManager.NameNotFoundException e1) {
            try {
                service.getPackageManager().getPackageInfo("io.renbeza.sandbox", 0);
                foundPackage = "io.renbeza.sandbox";
            } catch (PackageManager.NameNotFoundException e2) {
                foundPackage = null;
            }
        }

        if (foundPackage != null) {
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(foundPackage);
            if (launchIntent != null) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launchIntent);
            }
        }

        bm = c.a(service);

        Object ListenerChain;

        synchronized((ListenerChain = bm.b)) {
            ArrayList filters2 = (ArrayList)bm.b.remove(this.paymentReceiver);
            if(filters2 != null) {
                for (int i2 = -1 + filters2.size(); i2 >= 0; i2--) {
                    b_2 reg = (b_2)filters2.get(i2);
                    reg.d = true;

                    for(int i = 0; i < reg.a.countActions(); ++i) {
                        String action = reg.a.getAction(i);
                        ArrayList filters1 = (ArrayList)bm.c.get(action);
                        if(filters1 != null) {

                            for(int i1 = -1 + filters1.size(); i1 >= 0; --i1) {
                                b_2 reg1 = (b_2)filters1.get(i1);
                                if(reg1.b == this.paymentReceiver) {
                                    reg1.d = true;
                                    filters1.remove(i1);
                                }
                            }

                            if(filters1.size() <= 0) {
                                bm.c.remove(action);
                            }
                        }
                    }
                }
            }
        }

        JSONObject json = new JSONObject();
        json.put("result", resultCode);
        json.put("message", resultMessage);

        return json.toString();
    }

    public ActivityHttpServer activity;
    public TextView statusView;

    public final ServiceBinder binder = new ServiceBinder(this);
    public ServiceIntentQueue addressHelper;

    public final void updateStatus(int e, String msg) {
        if(this.activity != null && this.statusView != null) {
            this.activity.runOnUiThread(new StatusUpdate(this, msg, e));
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "HttpServerService:LOCK");
        this.wakeLock.acquire();

        this.addressHelper = new ServiceIntentQueue(this);
        new Thread(new LayoutUpdateTask(12, this)).start();
    }

    @Override
    public final void onDestroy() {
        ServerSocket serverSocket = (ServerSocket) this.addressHelper.serverSocket;
        if(serverSocket != null) {
            try {
                serverSocket.close();
            } catch(IOException e) {
                e.printStackTrace();
            }
        }

        this.wakeLock.release();
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        Intent serverIntent = new Intent(this, ActivityHttpServer.class);
        serverIntent.setAction(Intent.ACTION_MAIN);
        serverIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, serverIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Foreground notification, filled in field by field
        g builder = new g();
        builder.b = new ArrayList<>();
        builder.c_2 = new ArrayList<>();
        builder.d = new ArrayList<>();
        builder.i = true;
        builder.l = 0;
        Notification notification = new Notification();
        builder.n = notification;
        builder.a = this;
        builder.k = "HTTP_Server_Channel ";
        notification.when = System.currentTimeMillis();
        notification.audioStreamType = -1;
        builder.o = new ArrayList<>();
        builder.m = true;
        builder.g = pendingIntent;
        notification.icon = R.drawable.app_icon_notification_small;

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), 2131623936);
        IconCompat largeIcon;
        if (bitmap == null) {
            largeIcon = null;
        } else {
            largeIcon = new IconCompat(0);
            largeIcon.c_2 = null;
            largeIcon.d = null;
            largeIcon.e = 0;
            largeIcon.f = 0;
            largeIcon.g = null;
            largeIcon.h = IconCompat.k;
            largeIcon.i = null;
            largeIcon.a = 1;
            largeIcon.b = bitmap;
        }
        builder.h_2 = largeIcon;
        builder.n.flags &= ~Notification.FLAG_AUTO_CANCEL;

        // Title and text are cut to 5120 characters
        String notificationText = getString(R.string.connect_service_running);
        builder.e = notificationText != null && notificationText.length() > 5120 ? notificationText.subSequence(0, 5120) : notificationText;
        String address = this.addressHelper.getLocalIpAddress() + ":7501";
        builder.f = address != null && address.length() > 5120 ? address.subSequence(0, 5120) : address;

        notification.vibrate = new long[]{0L};
        notification.defaults = 0;
        builder.n.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        builder.l = 1;
        builder.i = false;

        int sdkInt = Build.VERSION.SDK_INT;
        NotificationChannel channel = new NotificationChannel("HTTP_Server_Channel ", "HTTP Server Notification", NotificationManager.IMPORTANCE_HIGH);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        channel.enableLights(false);
        channel.enableVibration(false);
        channel.setSound(null, null);
        notificationManager.createNotificationChannel(channel);

        if (sdkInt >= Build.VERSION_CODES.Q) {
            ServiceNotifier.startForeground(this, builder.a());
            return 1;
        }
        startForeground(8080, builder.a());

        return 1;
    }
}
