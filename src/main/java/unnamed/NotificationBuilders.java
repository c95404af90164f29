/*
 * Creates a Notification.Builder tied to a channel id, a constructor that exists from API 26.
 */
package unnamed;

import android.app.Notification;
import android.content.Context;

public final class NotificationBuilders {
    private NotificationBuilders() {
    }

    public static Notification.Builder create(Context context, String channel) {
        return new Notification.Builder(context, channel);
    }
}
