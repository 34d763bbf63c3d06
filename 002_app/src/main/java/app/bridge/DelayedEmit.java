package app.bridge;

import android.app.Activity;
import android.content.ComponentName;
import android.service.notification.NotificationListenerService;

import io.flutter.plugin.common.MethodChannel;
import app.obrilix.AppHelper;
import app.obrilix.MediaBridge;
import app.obrilix.MediaSessionsListener;

import com.aldalin.talbevo.services.TalbevoBottomBarOverlayService;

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
                notificationListenerRebind((Activity) owner, (MethodChannel.Result) value);
                break;
            case 13: {
                // BlindSpotController's side change: the overlay's blind-spot window follows it.
                TalbevoBottomBarOverlayService service = TalbevoBottomBarOverlayService.instance;
                if (service == null) break;
                if ("none".equals(value)) service.detachBlindSpotWindow();
                else service.attachBlindSpotWindow((String) value);
                break;
            }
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
            case 20: {
                // setOverlayBarHeight fullScreen: the bar's touchable strip covers the whole screen.
                TalbevoBottomBarOverlayService service = (TalbevoBottomBarOverlayService) owner;
                app.cluster.ClusterActivateTask.resizeOverlayBar(service, service.screenHeightPx, (Runnable) value);
                break;
            }
            case 22:
                writeHalFrame((app.vision.HalApiClient) owner, (org.json.JSONObject) value);
                break;
            default:
                break;
        }
    }

    /** talbevo_adb_grant requestNotificationListenerRebind: asks the system to bind the media notification listener again. */
    private static void notificationListenerRebind(Activity activity, MethodChannel.Result result) {
        try {
            NotificationListenerService.requestRebind(new ComponentName(
                    activity, "com.aldalin.talbevo.listeners.TalbevoMediaNotificationListener"));
            result.success(AppHelper.okResult());
        } catch (RuntimeException e) {
            result.success(AppHelper.errorResult(e.toString()));
        }
    }

    /**
     * HalApiClient's frame writer (on its send thread): a 4-byte big-endian length, then the UTF-8
     * JSON. A failed write drops the connection and schedules a reconnect; no stream means the
     * connection is already gone and the frame is dropped.
     */
    private static void writeHalFrame(app.vision.HalApiClient client, org.json.JSONObject msg) {
        byte[] bytes = msg.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
        synchronized (client.connectionLock) {
            java.io.DataOutputStream out = client.output;
            if (out == null) return;
            try {
                out.writeInt(bytes.length);
                out.write(bytes);
                out.flush();
                return;
            } catch (java.io.IOException e) {
                app.vision.Logger.warn("TalbevoHalApiClient", "send failed", e);
            }
        }
        client.closeConnection();
        client.scheduleReconnect();
    }
}
