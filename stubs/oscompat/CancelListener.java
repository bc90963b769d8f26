// Stands in for AndroidX Core's androidx.core.os.CancellationSignal.OnCancelListener, under the
// shrunk name that the code uses; it is android.os.CancellationSignal.OnCancelListener.
package oscompat;

import android.os.CancellationSignal;

public interface CancelListener extends CancellationSignal.OnCancelListener {
}
