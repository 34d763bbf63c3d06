package app.talbevo.bridge;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

/** The overlay service's notification channel, and its start as a foreground service. */
public final class NotificationChannelHelper {
    private NotificationChannelHelper() {}

    /** The service must then call startForeground, which every non-stop command does. */
    public static void startForegroundCompat(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    public static NotificationChannel createOverlayChannel() {
        NotificationChannel channel = new NotificationChannel("talbevo_overlay_bar",
                "Talbevo IVI overlay", NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false);
        return channel;
    }
}
