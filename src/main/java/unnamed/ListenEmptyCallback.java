/*
 * Runs on the KyberWake service: creates the alert channel where Android 8 or later needs one,
 * builds a tap intent to MainActivity, and posts an auto-cancelling notice.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import co.obdelor.desktop.KyberWake;
import co.obdelor.desktop.MainActivity;
import co.obdelor.desktop.R;

/** Posted when the wake word is heard: notice 52, whose tap opens the app with "kyber_notif". */
public final class ListenEmptyCallback implements Runnable {
    private final int kind;
    private final KyberWake wake;

    public ListenEmptyCallback(int kind, KyberWake wake) {
        this.kind = kind;
        this.wake = wake;
    }

    @Override
    public void run() {
        NotificationManager nm = wake.getSystemService(NotificationManager.class);
        // With no NotificationManager nothing can be posted, so the run ends quietly.
        if (nm == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not reset what the user has set, so
            // each run can repeat it.
            nm.createNotificationChannel(new NotificationChannel("kyber-alerts", "Avisos",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        // From a service the activity needs a task of its own; SINGLE_TOP lets an open app take it in onNewIntent.
        Intent open = new Intent(wake, MainActivity.class)
                .putExtra("kyber_notif", "wake")
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 52 with FLAG_UPDATE_CURRENT reuses one PendingIntent across posts and
        // refreshes its extras; FLAG_IMMUTABLE keeps the sent intent from being altered.
        PendingIntent tap = PendingIntent.getActivity(wake, 52, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        @SuppressWarnings("deprecation")
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(wake, "kyber-alerts")
                : new Notification.Builder(wake);
        builder.setContentTitle("Kyber").setContentText("Ouvi você chamar. Toque para falar.")
                .setSmallIcon(R.drawable.ic_stat_kyber)
                .setContentIntent(tap)
                .setAutoCancel(true);
        // Posting again with id 52 and no tag replaces the earlier notice rather than adding a
        // second one.
        nm.notify(52, builder.build());
    }
}
