/*
 * Carries out deferred work of two kinds, picked by kind, with payload, flag and callback meaning
 * different things for each. Kind 0 turns a turn-signal decision into a BlindSpotController
 * action: start or switch the camera side behind a minimum-speed gate, or schedule a 2-second
 * timeout. The other kind reads the enabled accessibility-services list through a local shell and
 * writes it back with the app's service added or removed. It then runs follow-up commands and
 * posts a success or exception result map to the Flutter MethodChannel on the main looper.
 */
package app.obrilix;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.bridge.ActionRunnable;
import io.flutter.plugin.common.MethodChannel;
import app.cluster.MapCallbackTask;
import app.talbevo.bridge.NotificationChannelHelper;
import app.vision.CameraStringStore;
import app.vision.Logger;

import com.aldalin.talbevo.services.TalbevoBottomBarOverlayService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

// kind 0 → blind-spot side update on a BlindSpotController;
// any other kind → respect-fullscreen accessibility toggle via ADB shell.
public final class DeferredTask implements Runnable {
    /**
     * Selects the branch in run: 0 is the blind-spot case, and every other value the accessibility
     * case.
     */
    public final int kind;
    /**
     * payload is the controller or a Context, flag is show-now or enable, and callback is the
     * intended side String or a MethodChannel.Result; the casts in run fail if a caller mixes
     * them.
     */
    public final Object payload;
    public final boolean flag;
    public final Object callback;

    public DeferredTask(int kind, Object payload, Object callback, boolean flag) {
        this.kind = kind;
        this.payload = payload;
        this.flag = flag;
        this.callback = callback;
    }

    @Override public final void run() {
        switch (kind) {
            case 0: {
                BlindSpotController bsc = (BlindSpotController) payload;
                boolean swapNow = flag;
                String intended = (String) callback;
                // Suppression needs a positive configured minimum and a known speed. With
                // minSpeedKmh 20, speed 12 is suppressed, while 25 or -1 (no reading) goes ahead.
                // The timeout is already cancelled, so a suppressed signal also drops any pending
                // timeout.
                if (swapNow) {
                    bsc.cancelTimeout();
                    TalbevoBottomBarOverlayService service = TalbevoBottomBarOverlayService.instance;
                    int minSpeed = service == null ? 0 : service.minSpeedKmh;
                    double speed = bsc.speed;
                    if (minSpeed > 0 && speed >= 0 && speed < minSpeed) {
                        Logger.info("TalbevoBlindSpot",
                                "Blind spot suppressed for side=" + intended
                                        + " \u2014 speed=" + speed + " < min=" + minSpeed
                                        + " km/h");
                        return;
                    }
                    // Switching sides stops the old camera first, which leaves activeSide null so
                    // startSide runs. Repeating the side already shown starts nothing and keeps
                    // the running pipeline.
                    if (bsc.activeSide != null && !bsc.activeSide.equals(intended)) {
                        bsc.stopCamera();
                    }
                    if (bsc.activeSide == null || !bsc.activeSide.equals(intended)) {
                        bsc.startSide(intended);
                    }
                } else {
                    // Only one timeout is pending at a time: the previous one is removed before
                    // the new ActionRunnable is posted for 2000 ms.
                    bsc.cancelTimeout();
                    bsc.timeoutTask = new ActionRunnable(5, bsc);
                    bsc.handler.postDelayed(bsc.timeoutTask, 2000);
                }
                break;
            }
            default: {
                Context ctx = (Context) payload;
                boolean enable = flag;
                MethodChannel.Result callbackResult = (MethodChannel.Result) callback;
                String pkg = ctx.getPackageName();
                // Component name in package/class form for the app's own fullscreen accessibility
                // service.
                final String svc = pkg + "/" + pkg + ".services.TalbevoFullscreenAccessibilityService";
                HashMap<String, Object> result;
                try {
                    Map<String, Object> shell = SystemHelper.runAdbShell(ctx, "127.0.0.1", 5555,
                            CameraStringStore.get(22));
                    Object shellOutput = shell.get("shellOutput");
                    // Empty output and the literal "null" both mean no services are listed.
                    String current = shellOutput == null ? "" : shellOutput.toString().trim();
                    if ("null".equals(current)) current = "";
                    // LinkedHashSet keeps the existing order and drops empty segments and
                    // duplicates. add or remove reports whether the set changed, so changed is
                    // false when enabling a service already listed. Example: "a:b" with enable
                    // becomes a, b and svc joined by colons.
                    LinkedHashSet<String> enabled = new LinkedHashSet<>();
                    for (String part : current.split(":")) {
                        if (!part.isEmpty()) enabled.add(part);
                    }
                    final boolean changed = enable ? enabled.add(svc) : enabled.remove(svc);
                    StringBuilder joined = new StringBuilder();
                    Iterator<String> it = enabled.iterator();
                    while (it.hasNext()) {
                        joined.append(it.next());
                        if (it.hasNext()) joined.append(':');
                    }
                    String merged = joined.toString();
                    // An empty list uses a separate stored command instead of writing an empty
                    // value.
                    if (merged.isEmpty()) {
                        OverlayController.runShell(ctx, CameraStringStore.get(24));
                    } else {
                        OverlayController.runShell(ctx, CameraStringStore.get(23) + " " + merged);
                    }
                    if (enable) {
                        OverlayController.runShell(ctx, CameraStringStore.get(25));
                    } else {
                        // Disabling also sends nav command 9. If the overlay service is active, it
                        // is asked to show the bottom bar again, started through the
                        // foreground-compat helper on API 26 and above.
                        OverlayController.sendNavCommand((byte) 9);
                        if (TalbevoBottomBarOverlayService.isOverlayServiceActive(ctx)) {
                            Intent intent = new Intent(ctx, TalbevoBottomBarOverlayService.class);
                            intent.setAction("com.aldalin.talbevo.overlay.SET_BAR_HIDDEN");
                            intent.putExtra("hidden", false);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                NotificationChannelHelper.startForegroundCompat(ctx, intent);
                            } else {
                                ctx.startService(intent);
                            }
                        }
                    }
                    Logger.info("TalbevoOverlay", "respect-fullscreen a11y "
                            + (enable ? "enabled" : "disabled") + " changed=" + changed);
                    result = OverlayController.successResult();
                } catch (Exception e) {
                    Logger.error("TalbevoOverlay", "applyRespectFullscreenAccessibility failed", e);
                    result = OverlayController.exceptionResult(e);
                }
                // Success or failure, one result is posted to the main looper, so the Flutter
                // callback is answered from the main thread.
                new Handler(Looper.getMainLooper()).post(new MapCallbackTask(
                        callbackResult, result, 19));
                break;
            }
        }
    }
}
