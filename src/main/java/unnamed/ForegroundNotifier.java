package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

// API 29+: foreground with SetupInstaller's notice id and KyberHoldService's manifest type.
public final class ForegroundNotifier {
    private ForegroundNotifier() {
    }

    public static void startForegroundCompat(Service service, Notification notification) {
        service.startForeground(41, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }
}
