package app.obrilix;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;
import app.cluster.MapCallbackTask;
import app.vision.Logger;
import com.aldalin.talbevo.services.TalbevoBottomBarOverlayService;

import java.util.HashMap;

/**
 * The overlay controls' service and window jobs (on OverlayController.executor), each answered
 * with {ok, error} on the main thread: 2 stopOverlayBar (STOP), 3 syncIviOverlay (SYNC),
 * 4 forceStopIviOverlay (stopService), 5 startOverlayBar (START), 6 toggleSplit (long press of
 * recents), 7 toggleRotation (portrait and landscape swap, as user rotation).
 */
public final class LauncherCallTask implements Runnable {
    public final Context context;
    public final MethodChannel.Result result;
    public final int code;

    public LauncherCallTask(Context context, MethodChannel.Result result, int code) {
        this.context = context;
        this.result = result;
        this.code = code;
    }

    public LauncherCallTask(MethodChannel.Result result, Context context, int code) {
        this(context, result, code);
    }

    @Override
    public void run() {
        HashMap<String, Object> reply;
        try {
            switch (code) {
                case 2:
                    OverlayController.sendOverlayAction(context, "com.aldalin.talbevo.overlay.STOP");
                    reply = OverlayController.successResult();
                    break;
                case 3:
                    OverlayController.syncIviOverlay(context);
                    reply = OverlayController.successResult();
                    break;
                case 4:
                    context.stopService(new Intent(context, TalbevoBottomBarOverlayService.class));
                    reply = OverlayController.successResult();
                    break;
                case 5:
                    OverlayController.sendOverlayAction(context, "com.aldalin.talbevo.overlay.START");
                    reply = OverlayController.successResult();
                    break;
                case 6:
                    reply = OverlayController.runShell(context, "input keyevent --longpress 187");
                    break;
                case 7:
                    reply = OverlayController.runShell(context, "settings put system accelerometer_rotation 0; "
                            + "settings put system user_rotation " + (OverlayController.isPortrait ? 1 : 0));
                    break;
                default:
                    reply = AppHelper.errorResult("unknown_code");
            }
        } catch (Exception e) {
            Logger.warn("TalbevoOverlay", "launcher call " + code + " failed", e);
            reply = OverlayController.exceptionResult(e);
        }
        new Handler(Looper.getMainLooper()).post(new MapCallbackTask(result, reply, code));
    }
}
