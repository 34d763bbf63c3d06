/*
 * Android service for offline map downloads. onCreate emits an empty broadcast, registers a
 * notification channel on API 26 and later, then registers a DownloadReceiver for the offline
 * action filter. The receiver is kept in a field because onDestroy must unregister the same
 * object. onStartCommand emits the broadcast again and returns START_STICKY for a null intent. It
 * rejects an intent that lacks the download-options extra by stopping that start id and throwing.
 */
package org.maplibre.android.plugins.offline.offline;

import receiver.DownloadReceiver;

import app.util.broadcast.ArgsBroadcaster;
import broadcast.BroadcastHub;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import org.maplibre.android.MapLibre;

import app.talbevo.bridge.NotificationChannelHelper;

import notification.NotificationBuilder;

public class OfflineDownloadService extends Service {
    public DownloadReceiver downloadReceiver;

    public OfflineDownloadService() {
        // Ideal capacity for 80 bytes of entries; the arrays are not kept
        int shift = 4;
        int capacity;
        while (true) {
            capacity = 80;
            // This bound keeps 1 << shift from wrapping; on reaching it, capacity stays at 80.
            if (shift >= 32) {
                break;
            }
            // The power of two grows until 2^shift minus 12 reaches 80: shift 4 gives 4, 5 gives
            // 20, 6 gives 52 and 7 gives 116. So capacity is 116 and size is 116/8 = 14.
            capacity = (1 << shift) - 12;
            if (80 <= capacity) {
                break;
            }
            shift++;
        }
        int size = capacity / 8;
        long[] keys = new long[size];
        Object[] values = new Object[size];
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service only runs when started.
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        Object[] objArr = new Object[0];
        BroadcastHub.INSTANCE.getClass();
        ArgsBroadcaster.broadcastThird(objArr);
        new NotificationBuilder(this);
        // NotificationChannel and createNotificationChannel exist only from API 26.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager = (NotificationManager) MapLibre.getApplicationContext().getSystemService("notification");
            NotificationChannel channel = NotificationChannelHelper.createChannel();
            NotificationChannelHelper.configureChannel(channel);
            NotificationChannelHelper.finishChannel(channel);
            notificationManager.createNotificationChannel(channel);
        }
        this.downloadReceiver = new DownloadReceiver();
        IntentFilter intentFilter = new IntentFilter("org.maplibre.android.plugins.offline");
        getApplicationContext().registerReceiver(this.downloadReceiver, intentFilter);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The field is null if onCreate never reached registration. Unregistering a receiver that
        // was never registered throws IllegalArgumentException.
        if (this.downloadReceiver != null) {
            getApplicationContext().unregisterReceiver(this.downloadReceiver);
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        Object[] objArr = new Object[0];
        BroadcastHub.INSTANCE.getClass();
        ArgsBroadcaster.broadcastThird(objArr);
        if (intent == null) {
            // The system delivers a null intent when it restarts a sticky service it had killed.
            // Returning 1 (START_STICKY) asks it to keep doing so.
            return 1;
        }
        if (intent.getParcelableExtra("org.maplibre.android.plugins.offline.download.object") == null) {
            // The start id is stopped before the throw, so this request does not keep the service
            // running.
            stopSelf(startId);
            throw new NullPointerException("A DownloadOptions instance must be passed into the service to begin downloading.");
        }
        throw new ClassCastException();
    }
}
