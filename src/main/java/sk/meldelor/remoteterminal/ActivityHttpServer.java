package sk.meldelor.remoteterminal;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.bundle.BundleHelper;

import f.g;

import app.payment.ServiceBinder;

public class ActivityHttpServer extends g implements ServiceConnection {

    public HttpServerService server;
    public Intent serviceIntent;
    public TextView outputView;
    public ScrollView logScroll;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131427357);
        Toolbar toolbar = findViewById(2131231206);
        v(toolbar);
        n().Q(true);
        BundleHelper.setupTransparentWindow(this);
        this.outputView = findViewById(2131231011);
        this.logScroll = findViewById(2131231117);
        logScroll.setVisibility(View.GONE);

        // Request notification permission on Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
            }
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isStarted = prefs.getBoolean("isApiServerStarted", false);

        n().O(new ColorDrawable(Color.parseColor(isStarted ? "#4CAF50" : "#9E9E9E")));

        serviceIntent = new Intent(this, HttpServerService.class);
        if (isStarted) {
            ComponentName receiver = new ComponentName(this, BootReceiver.class);
            getPackageManager().setComponentEnabledSetting(receiver, android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED, android.content.pm.PackageManager.DONT_KILL_APP);
            startService(serviceIntent);
            bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        MenuItem toggle = menu.getItem(0);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        toggle.setChecked(prefs.getBoolean("isApiServerStarted", false));
        return true;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (server != null) {
            unbindService(this);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 2131230790) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            boolean isStarted = prefs.getBoolean("isApiServerStarted", false);

            n().O(new ColorDrawable(Color.parseColor(isStarted ? "#9E9E9E" : "#4CAF50")));

            if (!isStarted) {
                item.setChecked(true);
                startService(serviceIntent);
                bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
            } else {
                item.setChecked(false);
                server.activity = null;
                server.statusView = null;
                n().S("");
                server = null;
                unbindService(this);
                stopService(serviceIntent);
            }
            prefs.edit().putBoolean("isApiServerStarted", !isStarted).apply();
            return true;
        } else if (item.getItemId() == 2131230779) {
            outputView.setText("");
        } else if (item.getItemId() == 2131230784) {
            logScroll.setVisibility(View.VISIBLE);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
        this.server = ((ServiceBinder) binder).service;
        this.server.activity = this;
        this.server.statusView = outputView;
        n().S(server.addressHelper.getLocalIpAddress() + ":7501");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        server.activity = null;
        server.statusView = null;
        server = null;
    }

    @Override
    public final boolean u() {
        onBackPressed();
        return true;
    }
}
