// Stand-in for AndroidX Activity's ComponentActivity under the shrunk name activity.BaseActivity
// (not served by the registries here): a platform android.app.Activity.
package activity;

import android.app.Activity;

public class BaseActivity extends Activity {
}
