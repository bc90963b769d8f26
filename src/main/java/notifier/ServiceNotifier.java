package notifier;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/**
 * Starts a service in the foreground on API 29 and up, where startForeground takes the
 * foreground service type.
 */
public final class ServiceNotifier {
    private ServiceNotifier() {
    }

    public static void startForeground(Service service, Notification notification) {
        // The types that the manifest declares for the service
        service.startForeground(8080, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
    }
}
