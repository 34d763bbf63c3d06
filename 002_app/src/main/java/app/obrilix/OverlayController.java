package app.obrilix;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import io.flutter.plugin.common.MethodCall;
import app.talbevo.bridge.NotificationChannelHelper;
import app.vision.EventListener;
import app.vision.Logger;
import com.aldalin.talbevo.services.TalbevoBottomBarOverlayService;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.embedding.engine.FlutterEngine;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * State of the overlay, climate, seat and navigation controls (ContextMethodHandler kind 3): the
 * channel bound on each engine of this process (the app's and the overlay bar's), the worker the
 * calls run on, the AC event listener and the screen orientation.
 */
public final class OverlayController {
    public static final String CHANNEL = "talbevo_overlay_controls";
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The controls channel of every engine bound in this process; events go to all of them. */
    public static final CopyOnWriteArrayList<MethodChannel> channels = new CopyOnWriteArrayList<>();
    /** Subscribed to the HAL's AC topics by the overlay's HAL thread (AcEventForwarder). */
    public static volatile EventListener acListener;
    public static volatile Context context;
    public static volatile boolean isPortrait;
    public static DisplayChangeListener displayListener;

    private OverlayController() {}

    /** Binds the controls channel on the engine and follows the default display's orientation. */
    public static void init(FlutterEngine engine, Context ctx) {
        Context app = ctx.getApplicationContext();
        context = app;
        MethodChannel channel = new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), CHANNEL);
        channel.setMethodCallHandler(new ContextMethodHandler(app, 3));
        channels.add(channel);
        updateIsPortrait(app);
        DisplayManager dm = (DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE);
        if (dm != null && displayListener == null) {
            displayListener = new DisplayChangeListener(app, 0);
            dm.registerDisplayListener(displayListener, mainHandler);
        }
    }

    /** Calls method(args) on the Dart side of every bound engine, on the main thread. */
    public static void postEvent(final String method, final Object args) {
        mainHandler.post(() -> {
            for (MethodChannel channel : channels) channel.invokeMethod(method, args, null);
        });
    }

    /** Reads the default display's size; a change is told to Dart as onOrientationChanged {isPortrait}. */
    public static void updateIsPortrait(Context ctx) {
        DisplayMetrics m = ctx.getResources().getDisplayMetrics();
        boolean portrait = m.heightPixels > m.widthPixels;
        if (portrait == isPortrait) return;
        isPortrait = portrait;
        HashMap<String, Object> args = new HashMap<>();
        args.put("isPortrait", portrait);
        postEvent("onOrientationChanged", args);
    }

    /** An int argument; Integer.MIN_VALUE when it is missing or not a number. */
    public static int readIntArg(MethodCall call, String key) {
        Object v = call.argument(key);
        return v instanceof Number ? ((Number) v).intValue() : Integer.MIN_VALUE;
    }

    public static HashMap<String, Object> successResult() {
        return AppHelper.okResult();
    }

    public static HashMap<String, Object> exceptionResult(Exception e) {
        String msg = e.getMessage();
        return AppHelper.errorResult(msg != null ? msg : e.getClass().getSimpleName());
    }

    /** Runs cmd as the shell user through the device's adbd ({ok, error, shellOutput}). */
    public static HashMap<String, Object> runShell(Context ctx, String cmd) {
        return SystemHelper.runAdbShell(ctx, "127.0.0.1", 5555, cmd);
    }

    /** Injects the key event code (3 home, 4 back, 187 recents, ...) through the touch shell. */
    public static boolean sendNavCommand(byte code) {
        Context ctx = context;
        if (ctx == null) return false;
        return TouchBridgeHelper.send(ctx, "input keyevent " + (code & 0xff));
    }

    /**
     * Brings the app to the front on one of its control pages ("ac", "seat"): the launch intent
     * carries it as the extra talbevo_open.
     */
    public static HashMap<String, Object> launchSelf(Context ctx, String page) {
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (intent == null) return AppHelper.errorResult("no_launch_intent");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("talbevo_open", page);
        try {
            ctx.startActivity(intent);
            return successResult();
        } catch (RuntimeException e) {
            Logger.warn("TalbevoOverlay", "launchSelf " + page + " failed", e);
            return exceptionResult(e);
        }
    }

    /** Asks the overlay service to re-read its settings (SYNC), handing it the store key. */
    public static void syncIviOverlay(Context ctx) {
        sendOverlayAction(ctx, "com.aldalin.talbevo.overlay.SYNC");
    }

    /** Starts the overlay service with action, and the store key it needs once per process. */
    public static void sendOverlayAction(Context ctx, String action) {
        Intent i = new Intent(ctx, TalbevoBottomBarOverlayService.class);
        i.setAction(action);
        i.putExtra("k", SystemHelper.cachedTag);
        NotificationChannelHelper.startForegroundCompat(ctx, i);
    }
}
