// Stand-in for AndroidX Fragment's FragmentActivity under the shrunk name appcompat.HostActivity
// (not served by the registries here): the platform android.app.Activity that hosts fragments.
package appcompat;

import android.app.Activity;

public class HostActivity extends Activity {
}
