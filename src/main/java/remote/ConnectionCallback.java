package remote;

import android.content.ComponentName;

/**
 * Told once when the connection to a service fails: the service, its binding (null when there is
 * none) and the failure.
 */
public interface ConnectionCallback {

    Object invoke(ComponentName name, RemoteBinding binding, Exception error);
}
