package org.welvavio.mobile;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * The channel the foreground services' notifications (location, downloads) are posted on.
 */
public class CTNotificationChannel {
    public static final String NOTIFICATION_CHANNEL_ID = "background";

    /**
     * Creates the channel where the system has channels; creating it again changes nothing.
     */
    public static void setup(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Recording and downloads", NotificationManager.IMPORTANCE_LOW);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }
}
