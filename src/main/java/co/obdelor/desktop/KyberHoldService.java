/*
 * One service handles two kinds of start. With a "mode" extra, it hands itself to
 * SetupInstaller.ensure, with fresh set only for "fresh", and posts no notice of its own. Without
 * one, it builds an ongoing low-importance notification titled from the "title" extra and enters
 * the foreground under id 40. Both paths return START_NOT_STICKY, so the system does not recreate
 * the service after killing it.
 */
package co.obdelor.desktop;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * Keeps the process alive: with extra "title" it runs in the foreground with that notice; with
 * extra "mode" it hands itself to SetupInstaller.ensure, which publishes notice 41 and stops it.
 */
public final class KyberHoldService extends Service {
    private static final int NOTE_ID = 40;
    private static final String CHANNEL = "kyber-hold";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String mode = intent.getStringExtra("mode");
        if (mode != null) {
            // Any mode other than "fresh" passes false.
            SetupInstaller.INSTANCE.ensure(this, "fresh".equals(mode));
            return START_NOT_STICKY;
        }
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists with this id does not add a second one, so
            // repeating this on each start is harmless.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Em andamento", NotificationManager.IMPORTANCE_LOW));
        }
        @SuppressWarnings("deprecation")
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this);
        Notification notice = builder.setContentTitle(intent.getStringExtra("title"))
                .setSmallIcon(R.drawable.ic_stat_kyber)
                .setOngoing(true)
                .build();
        // From API 29 the foreground start declares the data-sync type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTE_ID, notice, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else startForeground(NOTE_ID, notice);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only; binding returns no interface.
        return null;
    }
}
