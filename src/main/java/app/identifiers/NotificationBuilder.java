/*
 * Builds the ongoing, low-importance notification the capture services show in the foreground. On
 * API 26 and above it first creates the channel, because notifications there must belong to a
 * channel; older versions use the builder without a channel.
 */
package app.identifiers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * The notification that the screen capture services show while they run in the foreground.
 */
public class NotificationBuilder {
    public static final String CHANNEL_ID = "alredor_capture";

    public static Notification createNotification(Context context) {
        Notification.Builder builder;
        // Creating a channel again with the same id does not add a duplicate, so this can run on
        // each service start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Screen capture",
                    NotificationManager.IMPORTANCE_LOW);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        return builder.setContentTitle("Capturing the screen")
                .setSmallIcon(android.R.drawable.presence_video_online)
                .setOngoing(true)
                .build();
    }
}
