// Stand-in for AndroidX AppCompat's AppCompatActivity under its shrunk name f.g (not served by the
// registries here): a platform android.app.Activity whose action bar is the toolbar given to v(),
// through Activity.setActionBar. Needs a theme without a window action bar
// (@android:style/Theme.Material.Light.NoActionBar, as the manifest has).
package f;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

public class g extends Activity {

    private ActionBar actionBar;

    /** setSupportActionBar: the toolbar becomes this activity's action bar. */
    public void v(Toolbar toolbar) {
        setActionBar(toolbar);
        actionBar = null;
    }

    /** getSupportActionBar: the action bar, or null when there is none. */
    public ActionBar n() {
        android.app.ActionBar platform = getActionBar();
        if (platform == null) {
            return null;
        }
        if (actionBar == null || actionBar.platform != platform) {
            actionBar = new ActionBar(platform);
        }
        return actionBar;
    }

    /** onSupportNavigateUp: navigates to the parent activity; false when there is none. */
    public boolean u() {
        return onNavigateUp();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        android.app.ActionBar platform = getActionBar();
        if (item.getItemId() == android.R.id.home && platform != null
                && (platform.getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP) != 0) {
            return u();
        }
        return super.onOptionsItemSelected(item);
    }

    /** AppCompat's ActionBar: the members called, on the platform action bar. */
    public static final class ActionBar {

        final android.app.ActionBar platform;

        ActionBar(android.app.ActionBar platform) {
            this.platform = platform;
        }

        /** setDisplayHomeAsUpEnabled. */
        public void Q(boolean showHomeAsUp) {
            platform.setDisplayHomeAsUpEnabled(showHomeAsUp);
        }

        /** setBackgroundDrawable. */
        public void O(Drawable background) {
            platform.setBackgroundDrawable(background);
        }

        /** setSubtitle. */
        public void S(CharSequence subtitle) {
            platform.setSubtitle(subtitle);
        }
    }
}
