/*
 * Routes Flutter method-channel calls to native work, and the kind fixed at construction picks
 * which set of calls one instance answers. Argument checks and quick lookups run on the calling
 * thread. Slower work is handed to a background executor (icon rendering, blind-spot and
 * overlay/climate tasks), and activity starts are posted to the main looper; once result is passed
 * to such a task, this class no longer replies itself. Many failures come back through
 * result.success as an error map or null rather than result.error, so callers must inspect the
 * payload. Virtual-display calls read and change the shared slot map only while holding
 * VirtualDisplayBridge.lock.
 */
package app.obrilix;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;

import app.bridge.DelayedEmit;
import app.cluster.ClusterActivateTask;
import app.vision.Logger;
import com.aldalin.talbevo.services.TalbevoBottomBarOverlayService;
import talbevo.channel.ShortcutLauncher;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.List;

/**
 * Method-channel handler; {@code kind} selects which group of calls it serves
 * (app icons, app launching, blind spot, overlay/AC controls, pinned shortcuts
 * or virtual displays).
 */
public final class ContextMethodHandler implements MethodChannel.MethodCallHandler {
    /**
     * Chooses the call set: 0 icons, 1 app launching, 2 blind spot, 3 overlay and climate
     * controls, 4 pinned shortcuts, and any other value virtual displays.
     */
    public final int kind;
    /**
     * Shared by every call on this instance; it is used for system services and activity starts,
     * and is handed to the tasks.
     */
    public final Context context;

    /**
     * No check is made on kind, so an unknown value quietly serves the virtual-display calls in
     * the default branch.
     */
    public ContextMethodHandler(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    /**
     * Each branch either answers result directly or passes result to a task object, and from then
     * on the reply is left to that task.
     */
    @Override
    public final void onMethodCall(final MethodCall call, final MethodChannel.Result result) {
        switch (kind) {
            case 0: {
                // Kind 0 serves only renderAppIcons; any other name goes to result.notImplemented().
                if (!"renderAppIcons".equals(call.method)) {
                    result.notImplemented();
                    break;
                }

                // sizePx must arrive as an Integer, or this cast throws ClassCastException; the
                // element type of packageNames is not checked here.
                final List<String> packageNames = (List<String>) call.argument("packageNames");
                final Integer sizePx = (Integer) call.argument("sizePx");
                // This is the only argument check in the class that answers with result.error. A
                // size of 0 is rejected because the renderer makes a sizePx by sizePx bitmap, and
                // a zero-sized bitmap cannot be created.
                if (packageNames == null || sizePx == null || sizePx <= 0) {
                    result.error("bad_args", "packageNames and a positive sizePx are required", null);
                    break;
                }

                // AppIconRenderer.executor is single-threaded, so batches from separate calls run
                // one after another and never overlap.
                AppIconRenderer.executor.execute(new AppIconBatchTask(context, packageNames, sizePx, result, 2));
                break;
            }
            case 1: {
                switch (call.method) {
                    // Opens the system app-details settings page for one package. An empty or null
                    // name is answered with an error map, not a channel error.
                    case "openAppDetails": {
                        final String packageName = (String) call.argument("packageName");
                        if (TextUtils.isEmpty(packageName)) {
                            result.success(AppHelper.errorResult("empty_package"));
                            break;
                        }
                        // Surrounding spaces are dropped before the name goes into the package:
                        // URI, so " a.b " becomes package:a.b.
                        final String packageTrimmed = packageName.trim();
                        final Intent intent = new Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", packageTrimmed, null));
                        // NEW_TASK is required because this context need not be an Activity, and
                        // starting an activity from a non-activity context without it throws.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // IntentLaunchTask kind 2 falls back to "open_failed" when the exception
                        // carries no message.
                        new Handler(Looper.getMainLooper()).post(new IntentLaunchTask(context, intent, result, 2));
                        break;
                    }
                    // Starts the package's launch activity. Both an empty name and a missing
                    // launch intent are answered at once, without posting anything.
                    case "launchPackage": {
                        final String launchPackage = (String) call.argument("packageName");
                        if (TextUtils.isEmpty(launchPackage)) {
                            result.success(AppHelper.errorResult("empty_package"));
                            break;
                        }
                        final String launchTrimmed = launchPackage.trim();
                        try {
                            // An exception from building the intent is caught below, and its
                            // message becomes the error, with "launch_failed" when the message is
                            // null.
                            final Intent launchIntent = AppHelper.launchIntentFor(context, launchTrimmed);
                            // A null intent means the package has no launchable activity, so
                            // nothing is posted and the reply is sent here.
                            if (launchIntent == null) {
                                result.success(AppHelper.errorResult("no_launchable_activity"));
                                break;
                            }
                            // startActivity runs on the main thread.
                            new Handler(Looper.getMainLooper()).post(new IntentLaunchTask(context, launchIntent, result, 1));
                        } catch (Exception ex) {
                            String err = ex.getMessage();
                            result.success(
                                    AppHelper.errorResult(err != null ? err : "launch_failed"));
                        }
                        break;
                    }
                    // Replies with "package/class" of the launch activity, for example
                    // "a.b/a.b.Main", or with null. It never answers with an error map.
                    case "resolveComponent": {
                        final String packageName = (String) call.argument("packageName");
                        if (TextUtils.isEmpty(packageName)) {
                            result.success(null);
                            break;
                        }
                        final String resolveTrimmed = packageName.trim();
                        try {
                            final Intent launchIntent = AppHelper.launchIntentFor(context, resolveTrimmed);
                            final String componentName;
                            // A null intent, an intent without an explicit component, an empty
                            // name or any exception all lead to the same null reply.
                            if (launchIntent == null || launchIntent.getComponent() == null) {
                                componentName = null;
                            } else {
                                final ComponentName component = launchIntent.getComponent();
                                componentName = component.getPackageName() + "/" + component.getClassName();
                            }
                            result.success(componentName);
                        } catch (Exception ex) {
                            result.success(null);
                        }
                        break;
                    }
                    // Whatever findTaskInfo returns is passed to the caller unchanged. An empty
                    // name or an exception gives null.
                    case "resolveTaskStack": {
                        final String packageName = (String) call.argument("packageName");
                        if (TextUtils.isEmpty(packageName)) {
                            result.success(null);
                            break;
                        }
                        final String resolveTrimmed = packageName.trim();
                        try {
                            result.success(AppHelper.findTaskInfo(context, resolveTrimmed));
                        } catch (Exception ex) {
                            result.success(null);
                        }
                        break;
                    }
                    // Targets one fixed activity component with the action string. It skips the
                    // empty-name check used by the other launch calls because it takes no package
                    // argument.
                    case "launchBydAirConditioning": {
                        final Integer fragmentId = (Integer) call.argument("fragmentId");
                        final Intent intent = new Intent("OPEN_AIR_CONDITIONING");
                        intent.setComponent(new ComponentName(
                                "com.byd.airconditioning",
                                "com.byd.airconditioning.mainactivity.FullScreenMainActivity"));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The extra is added only when fragmentId was sent, and it must arrive as
                        // an Integer or the cast above throws.
                        if (fragmentId != null) {
                            intent.putExtra("OPEN_AIR_CONDITIONING_FRAGMENT_ID", fragmentId.intValue());
                        }
                        // Kind 0 falls back to "launch_failed" when the start fails with a null
                        // message.
                        new Handler(Looper.getMainLooper()).post(new IntentLaunchTask(context, intent, result, 0));
                        break;
                    }
                    default:
                        result.notImplemented();
                        break;
                }
                // Without this break, case 1 would fall through into the blind-spot branch and
                // hand the same result to a second task.
                break;
            }
            case 2:
                // Kind 2 hands the whole call, including method dispatch, to BlindSpotMethodTask
                // on BlindSpotBridge's executor.
                BlindSpotBridge.executor.execute(new BlindSpotMethodTask(context, call, result));
                return;
            case 3: {
                // Every overlay call is logged with its method name before it is dispatched,
                // including names that end up as notImplemented.
                Logger.debug("TalbevoOverlay", "handler invoked: " + call.method);

                // Every branch of this switch returns, so case 3 never falls into case 4. Getters
                // and setters differ only in the task class and the number passed to it:
                // MethodCallTask also receives call, while AcQueryTask does not.
                switch (call.method) {
                    case "startOverlayBar":
                        OverlayController.executor.execute(new LauncherCallTask(context, result, 5));
                        return;
                    case "stopOverlayBar":
                        OverlayController.executor.execute(new LauncherCallTask(context, result, 2));
                        return;
                    case "forceStopIviOverlay":
                        OverlayController.executor.execute(new LauncherCallTask(context, result, 4));
                        return;
                    case "isOverlayRunning":
                        // Answered synchronously, with no executor hop, so it reflects the service
                        // state at the moment of the call.
                        result.success(TalbevoBottomBarOverlayService.isOverlayServiceActive(context));
                        return;
                    case "toggleRotation":
                        // This uses the (result, context, kind) constructor, whose argument order
                        // differs from the (context, result, kind) form above.
                        OverlayController.executor.execute(new LauncherCallTask(result, context, 7));
                        return;
                    case "noteVehiclePowerState": {
                        // vehiclePowerOff becomes true only when off is exactly Boolean.TRUE. A
                        // missing or non-boolean value clears it.
                        TalbevoBodyworkBridge.vehiclePowerOff =
                            Boolean.TRUE.equals(call.argument("off"));
                        // The reply is sent right after the static flag is written, and no task is
                        // queued.
                        result.success(null);
                        return;
                    }
                    case "getSteeringWheelHeatingState":
                        OverlayController.executor.execute(new AcQueryTask(result, context, 18));
                        return;
                    case "setSteeringWheelHeatingState":
                        OverlayController.executor.execute(new MethodCallTask(result, context, call, 15));
                        return;
                    case "getSeatVentilatingState":
                        OverlayController.executor.execute(new MethodCallTask(result, context, call, 13));
                        return;
                    case "setSeatVentilatingState":
                        OverlayController.executor.execute(new MethodCallTask(result, context, call, 14));
                        return;
                    case "getAcStartState":
                        OverlayController.executor.execute(new AcQueryTask(result, context, 16));
                        return;
                    case "getTemperatureUnit":
                        OverlayController.executor.execute(new AcQueryTask(result, context, 24));
                        return;
                    case "getAcCycleMode":
                        OverlayController.executor.execute(new AcQueryTask(result, context, 13));
                        return;
                    case "getAcCompressorMode":
                        OverlayController.executor.execute(new AcQueryTask(result, context, 14));
                        return;
                    case "getAcTemperatureControlMode":
                        OverlayController.executor.execute(new AcQueryTask(result, context, 15));
                        return;
                    case "getAcHasElectricTuyere":
                        OverlayController.executor.execute(new AcQueryTask(result, context, 17));
                        return;
                    case "getAcWindMode":
                        OverlayController.executor.execute(new AcQueryTask(result, context, 12));
                        return;
                    case "getAcWindLevel":
                        OverlayController.executor.execute(new AcQueryTask(result, context, 25));
                        return;
                    case "getAcTemperature":
                        OverlayController.executor.execute(new MethodCallTask(result, context, call, 16));
                        return;
                    case "getAcWindWorkMode":
                        OverlayController.executor.execute(new MethodCallTask(result, context, call, 8));
                        return;
                    case "openAcControls":
                        // The return value of launchSelf is the reply. Only the string argument
                        // differs between this call ("ac") and the next one ("seat").
                        result.success(OverlayController.launchSelf(context, "ac"));
                        return;
                    case "openSeatHeatingControls":
                        result.success(OverlayController.launchSelf(context, "seat"));
                        return;
                    case "setRespectFullscreenEnabled": {
                        // enabled is true only for an exact Boolean.TRUE, so a missing or
                        // non-boolean argument turns the setting off.
                        final boolean enabled = Boolean.TRUE.equals(call.argument("enabled"));
                        OverlayController.executor.execute(new DeferredTask(1, context, result, enabled));
                        return;
                    }
                    case "goBack":
                        // The navigation calls goBack, goHome and goRecents use the AcQueryTask
                        // constructor that takes no context.
                        OverlayController.executor.execute(new AcQueryTask(result, 21));
                        return;
                    case "goHome":
                        OverlayController.executor.execute(new AcQueryTask(result, 20));
                        return;
                    case "goRecents":
                        OverlayController.executor.execute(new AcQueryTask(result, 22));
                        return;
                    case "setImmersiveNavigationEnabled":
                        // The blind-spot task is used here, but it runs on OverlayController's
                        // executor and through the (call, context, result) constructor, unlike
                        // kind 2.
                        OverlayController.executor.execute(new BlindSpotMethodTask(call, context, result));
                        return;
                    case "toggleSplit":
                        OverlayController.executor.execute(new LauncherCallTask(result, context, 6));
                        return;
                    case "setOverlayBarHeight": {
                        // fullScreen=true resizes to the full-screen height; otherwise
                        // heightDp is converted to pixels. Without a running bar the
                        // delegate replies directly.
                        final Boolean fullScreenArg = (Boolean) call.argument("fullScreen");
                        // A missing fullScreen argument counts as false and leads to the heightDp
                        // path.
                        final boolean fullScreen = Boolean.TRUE.equals(fullScreenArg);
                        // One delegate serves every exit of this branch: it runs inline on this
                        // thread when no bar exists, or it is handed to the task posted to the
                        // main looper.
                        final AcQueryTask delegate = new AcQueryTask(result, 19);
                        if (fullScreen) {
                            final TalbevoBottomBarOverlayService service =
                                TalbevoBottomBarOverlayService.instance;
                            // A null instance or barContainer means no bar is attached, and the
                            // delegate answers without any resize.
                            if (service == null || service.barContainer == null) {
                                delegate.run();
                                return;
                            }
                            new Handler(Looper.getMainLooper())
                                .post(new DelayedEmit(service, 20, delegate));
                            return;
                        }
                        // readIntArg signals a missing or unusable argument with
                        // Integer.MIN_VALUE, which is checked next.
                        final int heightDp = OverlayController.readIntArg(call, "heightDp");
                        if (heightDp == Integer.MIN_VALUE) {
                            // The error map starts from successResult's map, with ok overwritten
                            // to false and an error key added.
                            final HashMap<String, Object> error = OverlayController.successResult();
                            error.put("ok", Boolean.FALSE);
                            error.put("error", "missing_heightDp");
                            result.success(error);
                            return;
                        }
                        final float density = context.getResources().getDisplayMetrics().density;
                        // Converts dp to pixels with rounding: 48 dp at density 2.0 gives 96 px,
                        // and 45 dp at density 1.5 gives 67.5, which rounds to 68.
                        final int heightPx = Math.round(heightDp * density);
                        final TalbevoBottomBarOverlayService service =
                            TalbevoBottomBarOverlayService.instance;
                        if (service == null || service.barContainer == null) {
                            delegate.run();
                            return;
                        }
                        new Handler(Looper.getMainLooper()).post(
                            new ClusterActivateTask(service, Math.max(1, heightPx), delegate, 1));
                        return;
                    }
                    case "syncIviOverlay":
                        OverlayController.executor.execute(new LauncherCallTask(context, result, 3));
                        return;
                    // The setters and getters from here on differ only in the number passed to
                    // MethodCallTask, so changing a number sends the call to a different
                    // operation.
                    case "setAcWindMode":
                        OverlayController.executor.execute(new MethodCallTask(result, context, call, 1));
                        return;
                    case "setAcWindLevel":
                        OverlayController.executor.execute(new MethodCallTask(result, context, call, 0));
                        return;
                    case "setAcDefrostState":
                        OverlayController.executor.execute(new MethodCallTask(result, context, call, 10));
                        return;
                    case "setAcWindDirection":
                        OverlayController.executor.execute(new MethodCallTask(result, context, call, 6));
                        return;
                    case "setAcWindWorkMode":
                        OverlayController.executor.execute(new MethodCallTask(result, context, call, 7));
                        return;
                    case "setAcTemperature":
                        OverlayController.executor.execute(new MethodCallTask(result, context, call, 17));
                        return;
                    case "setAcCycleMode":
                        OverlayController.executor.execute(new MethodCallTask(result, context, call, 2));
                        return;
                    case "setAcCompressorMode":
                        OverlayController.executor.execute(new MethodCallTask(result, context, call, 3));
                        return;
                    case "setAcTemperatureControlMode":
                        OverlayController.executor.execute(new MethodCallTask(result, context, call, 4));
                        return;
                    case "getAcWindDirection":
                        OverlayController.executor.execute(new MethodCallTask(result, context, call, 5));
                        return;
                    case "getAcDefrostState":
                        OverlayController.executor.execute(new MethodCallTask(result, context, call, 9));
                        return;
                    case "getSeatHeatingState":
                        OverlayController.executor.execute(new MethodCallTask(result, context, call, 11));
                        return;
                    case "setSeatHeatingState":
                        OverlayController.executor.execute(new MethodCallTask(result, context, call, 12));
                        return;
                    // An unknown overlay method is answered with notImplemented and no task is
                    // queued.
                    default:
                        result.notImplemented();
                        return;
                }
            }
            case 4: {
                // --- kind 4: pinned shortcut dispatcher ---
                switch (call.method) {
                    // Launches a pinned shortcut. Every outcome, including failure, is an ok map,
                    // so the caller must check ok.
                    case "launchPinnedShortcut": {
                        final String packageName = (String) call.argument("packageName");
                        final String shortcutId = (String) call.argument("shortcutId");
                        // Unlike the kind 1 calls, the names are not trimmed, and null and empty
                        // are treated alike.
                        if (packageName == null || packageName.isEmpty()
                                || shortcutId == null || shortcutId.isEmpty()) {
                            HashMap<String, Object> err = new HashMap<>();
                            err.put("ok", false);
                            err.put("error", "missing_arguments");
                            result.success(err);
                            return;
                        }
                        // The shortcut APIs of LauncherApps exist only from API 25 (N_MR1), so
                        // older systems get api_too_low without touching the service.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                            HashMap<String, Object> err = new HashMap<>();
                            err.put("ok", false);
                            err.put("error", "api_too_low");
                            result.success(err);
                            return;
                        }
                        try {
                            // getSystemService can return null, and that case gets its own error
                            // code instead of an exception.
                            LauncherApps apps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
                            if (apps == null) {
                                HashMap<String, Object> err = new HashMap<>();
                                err.put("ok", false);
                                err.put("error", "launcher_apps_unavailable");
                                result.success(err);
                                return;
                            }
                            // The shortcut is launched for the user the calling process runs as.
                            UserHandle user = android.os.Process.myUserHandle();
                            // Any exception from the launch goes to the catch below and is
                            // answered as a map with ok false.
                            ShortcutLauncher.launch(apps, packageName, shortcutId, user);
                            Logger.debug("TalbevoPinnedShortcutBridge",
                                    "Launched shortcut: pkg=" + packageName + " id=" + shortcutId);
                            HashMap<String, Object> ok = new HashMap<>();
                            ok.put("ok", true);
                            // The success map holds only ok; it carries no error key.
                            result.success(ok);
                        } catch (Exception ex) {
                            Logger.error("TalbevoPinnedShortcutBridge", "startShortcut failed: " + ex.getMessage());
                            HashMap<String, Object> err = new HashMap<>();
                            err.put("ok", false);
                            err.put("error", ex.getMessage());
                            result.success(err);
                        }
                        return;
                    }
                    default:
                        result.notImplemented();
                        return;
                }
            }
            // Any kind other than 0 to 4 serves the virtual-display calls. Here each case ends in
            // break, and the last case ends the inner switch.
            default: {
                switch (call.method) {
            case "dispose": {
                // readSlotId takes the slot key from the call; the same helper is used by every
                // slot-based case below.
                final String slotId = VirtualDisplayBridge.readSlotId(call);
                // The release holds the lock because other calls read and replace entries in the
                // shared slots map.
                synchronized (VirtualDisplayBridge.lock) {
                    VirtualDisplayBridge.releaseSlot(slotId);
                }
                // The reply is null whether or not a slot existed for that id.
                result.success(null);
                break;
            }
            case "getLayerStack": {
                // getDisplayInfo reads the call and answers result itself.
                VirtualDisplayBridge.getDisplayInfo(call, result);
                break;
            }
            case "resize": {
                // resizeDisplay and createDisplay take the context as well, and they answer result
                // themselves.
                VirtualDisplayBridge.resizeDisplay(context, call, result);
                break;
            }
            case "create": {
                VirtualDisplayBridge.createDisplay(context, call, result);
                break;
            }
            // Replies false when there is no slot, no virtual display, a display id DisplayManager
            // no longer knows, or any exception. It replies true only when the display is still
            // registered.
            case "isAlive": {
                final String slotId = VirtualDisplayBridge.readSlotId(call);
                synchronized (VirtualDisplayBridge.lock) {
                    final EmbedState slot = VirtualDisplayBridge.slots.get(slotId);
                    if (slot == null || slot.virtualDisplay == null) {
                        result.success(false);
                        break;
                    }
                    try {
                        // The id comes from the display that the VirtualDisplay holds, and it is
                        // then looked up again in DisplayManager.
                        final int displayId = slot.virtualDisplay.getDisplay().getDisplayId();
                        final DisplayManager displayManager =
                                (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
                        // DisplayManager.getDisplay returns null for a removed id, and that null
                        // is how a stale virtual display is found.
                        final boolean alive =
                                displayManager != null && displayManager.getDisplay(displayId) != null;
                        if (!alive) {
                            Logger.warn("TalbevoVD",
                                    "[" + slotId + "] isAlive: display " + displayId
                                            + " no longer in DisplayManager; VD is stale");
                        }
                        result.success(alive);
                    } catch (Exception ex) {
                        Logger.warn("TalbevoVD", "[" + slotId + "] isAlive check failed", ex);
                        result.success(false);
                    }
                }
                break;
            }
            // Sets the minimum spacing between frames on the slot's surface controller. A slot
            // without a controller is answered with null and left unchanged.
            case "setThrottleRate": {
                final String slotId = VirtualDisplayBridge.readSlotId(call);
                final Integer fps = (Integer) call.argument("fps");
                // A missing fps counts as 0, which gives an interval of 0 ms.
                final int fpsVal = fps != null ? fps : 0;
                synchronized (VirtualDisplayBridge.lock) {
                    final EmbedState slot = VirtualDisplayBridge.slots.get(slotId);
                    if (slot == null || slot.surfaceController == null) {
                        result.success(null);
                        break;
                    }
                    // fps of 0 or less gives an interval of 0 ms; otherwise 1000/fps ms
                    // between frames.
                    final long intervalMs = fpsVal > 0 ? (1000L / fpsVal) : 0L;
                    // Integer division drops the fraction: 30 fps gives 33 ms, 60 fps gives 16 ms,
                    // and any fps above 1000 gives 0 ms.
                    slot.surfaceController.frameIntervalMs = intervalMs;
                    Logger.debug("TalbevoVD", "[" + slotId + "] throttle set to " + fpsVal + " fps (interval=" + intervalMs + "ms)");
                }
                // The reply is sent after the lock is released.
                result.success(null);
                break;
            }
            case "beginFrameWatch": {
                // Seed the baseline from the SurfaceTexture timestamp.
                final String slotId = VirtualDisplayBridge.readSlotId(call);
                synchronized (VirtualDisplayBridge.lock) {
                    final EmbedState slot = VirtualDisplayBridge.slots.get(slotId);
                    // Reset first, so a missing renderer or a failure below leaves no active
                    // watch: frameWatchActive false, startTime 0, lastFrameTime -1.
                    if (slot != null) { slot.frameWatchActive = false; slot.startTime = 0L; slot.lastFrameTime = -1L; }
                    // Without a renderer there is no SurfaceTexture to read, so the watch stays
                    // reset and the reply is false.
                    if (slot == null || slot.renderer == null) { result.success(false); break; }
                    try {
                        // startTime takes the SurfaceTexture's timestamp of its latest frame,
                        // which the platform gives in nanoseconds.
                        slot.startTime = slot.renderer.surfaceTexture().getTimestamp();
                        slot.lastFrameTime = -1L;
                        // frameWatchActive is set last, only after a baseline was read.
                        slot.frameWatchActive = true;
                        result.success(true);
                    } catch (Exception ex) {
                        Logger.warn("TalbevoVD", "[" + slotId + "] beginFrameWatch failed", ex);
                        // This restores the reset state, so a failure after startTime was written
                        // cannot leave a half-armed watch.
                        slot.frameWatchActive = false; slot.startTime = 0L; slot.lastFrameTime = -1L;
                        result.success(false);
                    }
                }
                break;
            }
            // endFrameWatch and lastFrameWatchElapsedMs are handled entirely by
            // VirtualDisplayBridge, which also replies.
            case "endFrameWatch": VirtualDisplayBridge.stopFrameWatch(call, result); break;
            case "lastFrameWatchElapsedMs": VirtualDisplayBridge.getLastFrameWatchElapsed(call, result); break;
            // Checks any display id, not only the slots this class manages. It touches no slot, so
            // it takes no lock.
            case "isDisplayIdAlive": {
                final Integer displayId = (Integer) call.argument("displayId");
                // A missing or null displayId is answered false instead of being treated as
                // display 0.
                if (displayId == null) { result.success(false); break; }
                final int id = displayId;
                try {
                    final DisplayManager displayManager =
                            (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
                    final Display display = displayManager != null ? displayManager.getDisplay(id) : null;
                    result.success(display != null);
                } catch (Exception ex) {
                    Logger.warn("TalbevoVD", "isDisplayIdAlive(" + id + ") failed", ex);
                    result.success(false);
                }
                break;
            }
            // An unknown virtual-display method is answered with notImplemented.
            default: result.notImplemented();
            }
        }
        }
    }
}
