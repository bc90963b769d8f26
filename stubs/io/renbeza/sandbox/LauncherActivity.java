// Stand-in for the Renbeza payment app (package io.renbeza.sandbox), a device-side host that can't be
// had here: its launcher screen, which getLaunchIntentForPackage and the SDK's launch action open.
// It only shows the app's name.
package io.renbeza.sandbox;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(SandboxApp.LABEL);
        TextView text = new TextView(this);
        text.setText(SandboxApp.LABEL);
        setContentView(text);
    }
}
