package app.obrilix;

import android.content.Context;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import app.cluster.MapCallbackTask;

import java.util.HashMap;

/**
 * Runs one talbevo_blind_spot call on BlindSpotBridge's executor (kind 0), or the overlay channel's
 * setImmersiveNavigationEnabled (kind 1, the constructor with the call first).
 * <ul>
 * <li>startPreview {cameraId, side?}: the camera's picture in a Flutter texture, {textureId};
 * a camera released less than 500 ms ago is reopened only after that time.</li>
 * <li>stopPreview: releases it.</li>
 * <li>sendCommand {command, side?}: forwards a command ("show" a side, "hide") to the overlay
 * service as a BLIND_SPOT_CMD intent.</li>
 * <li>getActiveSide: the side the overlay shows ("none" when none).</li>
 * </ul>
 */
public final class BlindSpotMethodTask implements Runnable {
    public final Context context;
    public final MethodCall call;
    public final MethodChannel.Result result;
    public final int kind;

    public BlindSpotMethodTask(Context context, MethodCall call, MethodChannel.Result result) {
        this.context = context;
        this.call = call;
        this.result = result;
        this.kind = 0;
    }

    public BlindSpotMethodTask(MethodCall call, Context context, MethodChannel.Result result) {
        this.context = context;
        this.call = call;
        this.result = result;
        this.kind = 1;
    }

    @Override
    public void run() {
        if (kind == 1) {
            // The platform's navigation-bar policy, written over the adb connection; answered on
            // the main thread.
            boolean enabled = Boolean.TRUE.equals(call.argument("enabled"));
            HashMap<String, Object> shell = SystemHelper.runAdbShell(context, "127.0.0.1", 5555,
                    "settings put global policy_control " + (enabled ? "immersive.navigation=*" : "null"));
            OverlayController.mainHandler.post(new MapCallbackTask(result, shell, 1));
            return;
        }
        switch (call.method) {
            case "startPreview": {
                Integer cameraId = (Integer) call.argument("cameraId");
                if (cameraId == null || cameraId < 0) {
                    result.error("bad_args", "cameraId must be 0 or more", null);
                    return;
                }
                PreviewStartTask task = new PreviewStartTask(cameraId, (String) call.argument("side"), result);
                long wait = 500L - (System.currentTimeMillis() - BlindSpotBridge.stopTimeMillis);
                BlindSpotBridge.mainHandler.post(new BlindSpotMethodTask.Pending(task, Math.max(0L, wait)));
                return;
            }
            case "stopPreview":
                BlindSpotBridge.mainHandler.post(new BlindSpotMethodTask.Pending(null, 0L));
                result.success(null);
                return;
            case "sendCommand": {
                String command = (String) call.argument("command");
                if (command == null || command.isEmpty()) {
                    result.error("bad_args", "command is required", null);
                    return;
                }
                BlindSpotBridge.forwardBlindSpotCommand(context, command, (String) call.argument("side"));
                result.success(true);
                return;
            }
            case "getActiveSide":
                result.success(BlindSpotBridge.activeSide);
                return;
            default:
                result.notImplemented();
        }
    }

    /**
     * On the main thread: replaces a pending start with task (posted after delayMs), or with no
     * task releases the preview. An answered-over pending start is told "superseded".
     */
    public static final class Pending implements Runnable {
        public final PreviewStartTask task;
        public final long delayMs;

        public Pending(PreviewStartTask task, long delayMs) {
            this.task = task;
            this.delayMs = delayMs;
        }

        @Override
        public void run() {
            PreviewStartTask old = BlindSpotBridge.pendingTask;
            if (old != null) {
                BlindSpotBridge.mainHandler.removeCallbacks(old);
                old.result.error("superseded", "a newer preview call replaced this one", null);
            }
            BlindSpotBridge.pendingTask = task;
            BlindSpotBridge.pendingResult = task == null ? null : task.result;
            if (task == null) {
                BlindSpotBridge.releaseCameraPreview();
            } else {
                BlindSpotBridge.mainHandler.postDelayed(task, delayMs);
            }
        }
    }
}
