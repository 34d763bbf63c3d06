package app.bridge;

import android.app.Activity;
import android.content.ComponentName;
import android.service.notification.NotificationListenerService;

import app.channel.MethodResult;
import app.obrilix.AppHelper;
import app.obrilix.MediaBridge;
import app.obrilix.MediaSessionsListener;

import java.util.List;
import java.util.function.Consumer;

/** Hands value on to owner on the thread that runs it; kind selects the owner's type and what it does. */
public final class DelayedEmit implements Runnable {
    public final Object owner;
    public final int kind;
    public final Object value;

    public DelayedEmit(Object owner, int kind, Object value) {
        this.owner = owner;
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 12:
                notificationListenerRebind((Activity) owner, (MethodResult) value);
                break;
            case 15:
                // Media events: sent on the main thread, only while a sink is attached.
                MediaBridge media = (MediaBridge) owner;
                if (media.eventSink != null) media.eventSink.success(value);
                break;
            case 16:
                ((MediaSessionsListener) owner).owner.register((List) value);
                break;
            case 17:
                // The perf collector emits its snapshot to the sink it was listened with.
                ((Consumer) owner).accept(value);
                break;
            default:
                break;
        }
    }

    /** talbevo_adb_grant requestNotificationListenerRebind: asks the system to bind the media notification listener again. */
    private static void notificationListenerRebind(Activity activity, MethodResult result) {
        try {
            NotificationListenerService.requestRebind(new ComponentName(
                    activity, "com.aldalin.talbevo.listeners.TalbevoMediaNotificationListener"));
            result.success(AppHelper.okResult());
        } catch (RuntimeException e) {
            result.success(AppHelper.errorResult(e.toString()));
        }
    }
}
