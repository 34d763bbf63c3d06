/*
 * Runs a foreground service that hosts two overlay windows: a full-screen window rendered by a
 * Flutter engine, whose touches are meant to be limited to a bottom strip, and a small camera
 * preview window placed at one screen edge. onStartCommand drives everything. It decrypts stored
 * strings with a key extra on the first command that needs them, merges intent extras with saved
 * preferences, then builds or tears down the bar and registers or disposes the shared blind-spot
 * controller. The static instance field exposes the live service to other code. onDestroy clears
 * it and removes both windows.
 */
package com.aldalin.talbevo.services;

import app.talbevo.bridge.NotificationChannelHelper;

import app.bridge.ActionRunnable;

import talbevo.tasks.PendingCallback;

import app.obrilix.OverlayDiagnosticsTask;
import app.obrilix.HalDaemonManager;
import app.obrilix.DisplayChangeListener;
import app.obrilix.OverlayController;
import app.obrilix.AppHelper;
import app.obrilix.BlindSpotController;
import app.obrilix.PhoneBridge;
import app.obrilix.SystemHelper;

import app.vision.EncryptedStrings;
import app.vision.HalApiClient;
import app.vision.HalStringStore;
import app.vision.OverlayDismissListener;
import app.vision.OverlayGeometryTask;
import app.vision.OutsideTouchFrameLayout;
import app.vision.PreviewSurfaceCallback;
import app.vision.Logger;
import app.vision.GltfLoader;
import app.vision.AvmCameraDiscovery;
import app.vision.TouchableInsetsHandler;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import io.flutter.embedding.android.FlutterView;
import io.flutter.embedding.android.FlutterSurfaceView;

import io.flutter.embedding.engine.FlutterEngine;

import io.flutter.embedding.engine.systemchannels.LifecycleChannel;


import io.flutter.embedding.engine.loader.FlutterLoader;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.FlutterInjector;

import io.flutter.embedding.engine.dart.DartExecutor;

import io.flutter.plugin.platform.PlatformViewsController;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Foreground service hosting the overlay bottom bar and the blind-spot camera window.
 */
public final class TalbevoBottomBarOverlayService extends Service {
    /**
     * Channel id handed to the notification builder in buildForegroundNotification.
     */
    private static final String CHANNEL_ID      = "talbevo_overlay_bar";
    /**
     * Every startForeground call reuses this id, so repeated commands replace the one notification
     * instead of posting new ones.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = 22041;

    /**
     * Set in onCreate and cleared first in onDestroy. It is volatile so other threads see either
     * the live service or null. ensureRunningForBlindSpot and the blind-spot branch of
     * onStartCommand read it.
     */
    public static volatile TalbevoBottomBarOverlayService instance;

    /**
     * onStartCommand treats a null intent as ACTION_START. An action that is not stop, hide or
     * blind-spot command reaches the general path, which builds windows only for sync or start.
     */
    private static final String ACTION_START          = "com.aldalin.talbevo.overlay.START";
    private static final String ACTION_STOP           = "com.aldalin.talbevo.overlay.STOP";
    private static final String ACTION_SYNC           = "com.aldalin.talbevo.overlay.SYNC";
    private static final String ACTION_BLIND_SPOT_CMD = "com.aldalin.talbevo.overlay.BLIND_SPOT_CMD";
    private static final String ACTION_SET_BAR_HIDDEN = "com.aldalin.talbevo.overlay.SET_BAR_HIDDEN";

    /**
     * Does nothing when both the service and the blind-spot controller already exist; otherwise it
     * sends a sync intent. From O on it starts through the foreground helper, and failures are
     * only logged. The intent has no "k" extra, so if the strings were not already decrypted in
     * the service process, onStartCommand stops the service again.
     */
    public static void ensureRunningForBlindSpot(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance != null && BlindSpotController.instance != null) return;
        Intent i = new Intent(appContext, TalbevoBottomBarOverlayService.class);
        i.setAction(ACTION_SYNC);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannelHelper.startForegroundCompat(appContext, i);
            } else {
                appContext.startService(i);
            }
            Logger.info("TalbevoOverlaySvc", "ensureRunningForBlindSpot: started overlay sync");
        } catch (Exception e) {
            Logger.warn("TalbevoOverlaySvc", "ensureRunningForBlindSpot failed", e);
        }
    }

    /**
     * Checks two ways because from Android O on, getRunningServices lists only the caller's own
     * services. The second check matches the ":talbevo_overlay" process by name. Any exception in
     * either check counts as "not found", never as a crash.
     */
    public static boolean isOverlayServiceActive(Context context) {
        Context appContext = context.getApplicationContext();
        ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            Logger.warn("TalbevoOverlaySvc", "isOverlayServiceActive: no ActivityManager");
            return false;
        }
        String cls = TalbevoBottomBarOverlayService.class.getName();
        try {
            // Integer.MAX_VALUE asks for every entry. Only the class name is compared, so a match
            // can come from this app's own listing.
            List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(Integer.MAX_VALUE);
            if (list != null) {
                for (ActivityManager.RunningServiceInfo rs : list) {
                    if (rs.service != null && cls.equals(rs.service.getClassName())) return true;
                }
            }
        } catch (Exception e) {
            Logger.warn("TalbevoOverlaySvc", "isOverlayServiceActive: getRunningServices", e);
        }
        try {
            // Suffix of the separate process that the onCreate log line names. Matching that
            // process counts as active even if the service is not listed above.
            String procName = appContext.getPackageName() + ":talbevo_overlay";
            List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
            if (procs != null) for (ActivityManager.RunningAppProcessInfo pi : procs) {
                if (procName.equals(pi.processName)) return true;
            }
        } catch (Exception e) {
            Logger.warn("TalbevoOverlaySvc", "isOverlayServiceActive: getRunningAppProcesses", e);
        }
        return false;
    }

    /**
     * Shared main-thread handler, used below to post OverlayGeometryTask when the blind spot is
     * disabled. Other call sites create a fresh main-looper Handler each time.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public WindowManager windowManager;
    public DisplayManager displayManager;
    public DisplayChangeListener displayListener;
    public FlutterEngine flutterEngine;
    public FlutterView barView;
    public OutsideTouchFrameLayout barContainer;
    public WindowManager.LayoutParams barLayoutParams;
    /**
     * Pixel height of 65dp for the current density. For example, at density 1.5 it is 97.5, which
     * the int cast truncates to 97.
     */
    public int barStripPx;
    /**
     * Cleared when the bar window is built. No shown code sets it to true.
     */
    public volatile boolean barPending;
    /**
     * Follows the last SET_BAR_HIDDEN command. It does not stop a later start or sync from
     * rebuilding a removed bar.
     */
    public volatile boolean barHidden;
    /**
     * The reflection proxy that was installed, kept so removeOverlayBar can unregister that same
     * object. It is null when no listener is installed.
     */
    public Object touchableRegionListener;
    /**
     * Real display width and height, captured from getRealSize when the bar window is built.
     */
    public int screenWidthPx;
    public int screenHeightPx;

    /**
     * Non-null only while a camera window is built. If attachment fails, detachBlindSpotWindow
     * sets it back to null.
     */
    public android.widget.FrameLayout blindSpotView;
    public WindowManager.LayoutParams blindSpotParams;
    /**
     * Surface buffer size last passed to setFixedSize. attachBlindSpotWindow compares it with the
     * new size to decide whether to reuse or rebuild the window.
     */
    public int blindSpotWidthPx;
    public int blindSpotHeightPx;

    /**
     * Both flags are recomputed by applyIntentSettings on every start, sync or blind-spot command.
     * Until the first call they are false.
     */
    public boolean overlayBarEnabled;
    public boolean blindSpotEnabled;
    public final Rect clipRect = new Rect();

    /**
     * Text of the dismiss pill. Only a non-empty intent extra replaces it.
     */
    public String dismissLabel = "Tap to dismiss";
    /**
     * "auto" and any value other than left or right make buildBlindSpotLayoutParams fall back to
     * handDrive.
     */
    public String leftPanelSide = "auto";
    public String rightPanelSide = "auto";
    public String handDrive = "lhd";
    /**
     * Static, because it is written in onStartCommand and read in onDestroy. Each command
     * overwrites it, so only a STOP that is the latest command counts.
     */
    public static volatile boolean stopRequested;

    /**
     * Degrees per side. 90 or 270 swap the window's aspect ratio in buildBlindSpotLayoutParams and
     * pick the camera size in attachBlindSpotWindow.
     */
    public int leftRotationDeg = 0;
    public int rightRotationDeg = 0;
    public boolean leftFlipH = false;
    public boolean rightFlipH = false;
    /**
     * Stored from the intent. No shown code reads it.
     */
    public int minSpeedKmh = 0;

    /**
     * Either "left", "right", "none" or a raw side string. It picks the rotation and the panel
     * side for the camera window, and detachBlindSpotWindow resets it to "none".
     */
    public String currentSide = "none";

    /**
     * A start-only service: binding yields null, so clients talk to it only through intents.
     */
    @Override public final IBinder onBind(Intent intent) { return null; }

    @Override
    public final void onCreate() {
        super.onCreate();
        // The three stores are loaded here, before any key is known. onStartCommand later decrypts
        // them with the key from the intent, so this load has to come first.
        EncryptedStrings.loadBlob(getApplicationContext());
        GltfLoader.loadKeyHeader(getApplicationContext());
        HalStringStore.load(getApplicationContext());
        // Sync file-logging pref for this separate-process runtime.
        try {
            // Reads the file that Flutter's shared_preferences plugin writes, which is why keys
            // carry the "flutter." prefix.
            android.content.SharedPreferences p = getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE);
            boolean fileLog = p.getBoolean("flutter.talbevo_file_logging_enabled", false);
            Logger.setFileLogging(fileLog);
            Logger.overlayLogging = fileLog;
            Logger.info("TalbevoOverlaySvc", "file logging synced for :talbevo_overlay process (enabled=" + fileLog + ")");
        } catch (Throwable t) {
            Logger.warn("TalbevoOverlaySvc", "syncFileLoggingPref failed", t);
        }
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        // Published only after the managers are fetched, so anyone reading instance finds
        // windowManager already set.
        instance = this;
        if (displayManager != null) {
            // Callbacks are delivered on the main looper, the same thread that adds and updates
            // the windows.
            displayListener = new DisplayChangeListener(this, 1);
            displayManager.registerDisplayListener(
                displayListener,
                new Handler(Looper.getMainLooper()));
        }
    }

    @Override
    public final void onDestroy() {
        // Cleared before teardown, so ensureRunningForBlindSpot treats the service as gone and
        // starts a new one if asked.
        instance = null;
        // Read-and-reset. A destroy not caused by ACTION_STOP starts OverlayGeometryTask with mode
        // 1 on a new thread; an explicit stop skips it.
        boolean hadStopRequest = stopRequested;
        stopRequested = false;
        if (!hadStopRequest) {
            new Thread(new OverlayGeometryTask(this, 1)).start();
        }
        BlindSpotController.disposeInstance();
        // The shared field is nulled before the loop is stopped, so other code reading halClient
        // during teardown gets null rather than a client that is shutting down.
        HalApiClient client = HalDaemonManager.halClient;
        HalDaemonManager.halClient = null;
        if (client != null) {
            client.stopReconnectLoop();
            Logger.info("TalbevoHalApiSvc", "disconnectClient: HAL client reconnect loop stopped");
        }
        detachBlindSpotWindow();
        BlindSpotController.disposeInstance();
        // Besides removing the window, this destroys the Flutter engine and releases the sound and
        // phone bridges.
        removeOverlayBar();
        if (displayManager != null && displayListener != null) {
            displayManager.unregisterDisplayListener(displayListener);
            displayListener = null;
        }
        // STOP_FOREGROUND_REMOVE also takes down the ongoing notification.
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // The system redelivers a START_STICKY service with a null intent after a restart. That
        // case goes down the start path using preference values only.
        String action = intent != null ? intent.getAction() : ACTION_START;
        // Recorded on every command, so a later non-stop command clears a pending stop before
        // onDestroy reads the flag.
        stopRequested = ACTION_STOP.equals(action);
        if (ACTION_STOP.equals(action)) { stopSelf(); return START_NOT_STICKY; }
        if (ACTION_SET_BAR_HIDDEN.equals(action)) {
            // Each path that keeps the service running calls startForeground before other work,
            // because a service started through startForegroundService must enter the foreground
            // promptly.
            startForeground(FOREGROUND_NOTIFICATION_ID, buildForegroundNotification());
            boolean hide = intent != null && intent.getBooleanExtra("hidden", false);
            // With no bar there is nothing to hide. The enable flags here are from the previous
            // applyIntentSettings, so a fresh service (both false) receiving this action as its
            // first command stops itself.
            if (barContainer == null) {
                if (!overlayBarEnabled && !blindSpotEnabled) { stopSelf(); return START_NOT_STICKY; }
                return START_STICKY;
            }
            barHidden = hide;
            // GONE hides the content of the whole full-screen window, not just the strip. The
            // window itself stays attached.
            barContainer.setVisibility(hide ? View.GONE : View.VISIBLE);
            refreshOverlayBar();
            Logger.info("TalbevoOverlaySvc", "overlay bar " + (hide ? "hidden (fullscreen yield)" : "shown"));
            return START_STICKY;
        }
        // Decryption happens once per process. Once serviceNames is non-null, later intents need
        // no key. A missing key returns START_NOT_STICKY so the system does not restart the
        // service without one.
        if (EncryptedStrings.serviceNames == null) {
            String keyB64 = intent != null ? intent.getStringExtra("k") : null;
            if (keyB64 == null || keyB64.isEmpty()) {
                Logger.warn("TalbevoOverlaySvc", "store key absent; stopping until re-started with key");
                stopSelf();
                return START_NOT_STICKY;
            }
            try {
                // Malformed Base64 throws IllegalArgumentException, a RuntimeException. It is
                // handled below exactly like a failed decryption.
                byte[] key = android.util.Base64.decode(keyB64, android.util.Base64.NO_WRAP);
                // The same key decrypts all three stores, in the order they were loaded in
                // onCreate.
                EncryptedStrings.decryptNames(key);
                GltfLoader.decryptStrings(key);
                HalStringStore.decrypt(key);
            } catch (RuntimeException ex) {
                Logger.error("KxA2", "b5", ex);
                Logger.warn("TalbevoOverlaySvc", "store key absent; stopping until re-started with key");
                stopSelf();
                return START_NOT_STICKY;
            }
        }
        // This branch returns before the bar code, so a blind-spot command never builds or removes
        // the bar. It still applies settings and may register the controller.
        if (ACTION_BLIND_SPOT_CMD.equals(action) && intent != null) {
            startForeground(FOREGROUND_NOTIFICATION_ID, buildForegroundNotification());
            applyIntentSettings(intent);
            if (blindSpotEnabled) registerBlindSpotBridge();
            String command = intent.getStringExtra("blind_spot_command");
            String side = intent.getStringExtra("blind_spot_side");
            BlindSpotController bs = BlindSpotController.instance;
            if (bs != null && command != null) {
                // The command and side run on the controller's own handler, not on this thread.
                bs.handler.post(new PendingCallback(bs, command, side, 12));
            } else {
                Logger.warn("TalbevoOverlaySvc", "blind spot command ignored: bridge=" + bs + " command=" + command);
            }
            return START_STICKY;
        }
        // General path: if both features end up disabled after merging extras and preferences, the
        // service stops without building anything.
        startForeground(FOREGROUND_NOTIFICATION_ID, buildForegroundNotification());
        applyIntentSettings(intent);
        if (!overlayBarEnabled && !blindSpotEnabled) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (ACTION_SYNC.equals(action) || ACTION_START.equals(action)) {
            if (overlayBarEnabled) {
                // The bar is built at most once. While barView exists, a later start or sync
                // leaves the window and engine untouched.
                if (windowManager != null && barView == null) {
                    FlutterLoader loader = FlutterInjector.instance().flutterLoader();
                    // Asset loading has to finish before loader.findAppBundlePath() is read for
                    // the entrypoint below.
                    loader.startInitialization(getApplicationContext());
                    loader.ensureInitializationComplete(getApplicationContext(), null);
                    FlutterEngine engine = new FlutterEngine(getApplicationContext(), null,
                        new PlatformViewsController(), true, false);
                    // These bridges and the launch channel are registered before
                    // executeDartEntrypoint, so their handlers exist when Dart code starts
                    // running.
                    OverlayController.init(engine, getApplicationContext());
                    Context appContext = getApplicationContext();
                    // Reading the pattern makes sure AppHelper is initialized first.
                    Pattern pattern = AppHelper.stackIdPattern;
                    Context launchContext = appContext.getApplicationContext();
                    new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "talbevo_app_launch")
                        .setMethodCallHandler(new app.obrilix.ContextMethodHandler(launchContext, 1));
                    SystemHelper.acquireSound(engine, getApplicationContext());
                    PhoneBridge.initialize(engine, getApplicationContext(), null);
                    // Runs overlayMain from the overlay entrypoint file rather than the app's
                    // main.
                    DartExecutor.DartEntrypoint entrypoint = new DartExecutor.DartEntrypoint(loader.findAppBundlePath(),
                        "package:Talbevo/overlay/overlay_entrypoint.dart", "overlayMain");
                    engine.getDartExecutor().executeDartEntrypoint(entrypoint, null);
                    LifecycleChannel lifecycle = engine.getLifecycleChannel();
                    // No Activity drives this engine's lifecycle, so it is marked resumed by hand.
                    // removeOverlayBar later marks it detached.
                    lifecycle.appIsResumed();
                    flutterEngine = engine;
                    // FlutterSurfaceView renders the Flutter UI into a SurfaceView inside the
                    // overlay container.
                    barView = new FlutterView(getApplicationContext(), new FlutterSurfaceView(getApplicationContext()));
                    barView.attachToFlutterEngine(flutterEngine);
                    barContainer = new OutsideTouchFrameLayout(getApplicationContext());
                    barContainer.addView(barView, new android.widget.FrameLayout.LayoutParams(
                        android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                        android.widget.FrameLayout.LayoutParams.MATCH_PARENT));

                    // Fixed bar strip height (65dp).
                    barStripPx = (int) android.util.TypedValue.applyDimension(
                        android.util.TypedValue.COMPLEX_UNIT_DIP, 65,
                        getResources().getDisplayMetrics());
                    // Real size includes system bar areas, so the window height covers the whole
                    // physical screen.
                    android.view.Display d = windowManager.getDefaultDisplay();
                    Point physical = new Point();
                    d.getRealSize(physical);
                    screenWidthPx = physical.x;
                    screenHeightPx = physical.y;
                    barPending = false;
                    Logger.info("TalbevoOverlaySvc",
                        "overlay: FULL-SCREEN window physical=" + physical.x + "x" + physical.y
                        + "  barStrip=" + barStripPx + "px");

                    // Full-screen overlay window; touches outside the bar strip are
                    // passed through by the touchable-region listener installed below.
                    int windowType = 2038; // TYPE_APPLICATION_OVERLAY
                    int windowFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
                    // Width matches the parent; height is fixed at the physical height captured
                    // above rather than MATCH_PARENT.
                    WindowManager.LayoutParams p =
                        new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.MATCH_PARENT,
                            physical.y,
                            windowType,
                            windowFlags,
                            PixelFormat.TRANSLUCENT);
                    // With TOP|START gravity, x and y are offsets from the top-left corner, so 0,0
                    // pins the window to the screen origin.
                    p.gravity = Gravity.TOP | Gravity.START;
                    p.x = 0;
                    p.y = 0;
                    barLayoutParams = p;

                    boolean attached = false;
                    // Any Throwable from addView is only logged. The flag below then decides on
                    // cleanup.
                    try { windowManager.addView(barContainer, p);
                        Logger.info("TalbevoOverlaySvc",
                            "overlay view attached (windowType=" + windowType + ", full-screen)");
                        attached = true; }
                    catch (Throwable t) {
                        Logger.warn("TalbevoOverlaySvc",
                            "addView failed for windowType=" + windowType, t);
                    }
                    if (attached) {
                        // Restrict touches to the bar strip through the hidden
                        // OnComputeInternalInsetsListener API, reached by reflection.
                        installReflectionBGroup();
                        // Diagnostics run two seconds after a successful attach, on the main
                        // thread.
                        new Handler(Looper.getMainLooper())
                            .postDelayed(new OverlayDiagnosticsTask(2), 2000);

                    }
                    if (!attached) {
                        Logger.error("TalbevoOverlaySvc",
                            "all window types failed; stopping overlay service");
                        // Tears down the engine and views built above. The service keeps running
                        // if the blind spot is still wanted.
                        removeOverlayBar();
                        if (!blindSpotEnabled) {
                            stopSelf();
                        }
                    }
                } // end if (windowManager != null && barView == null)
            } else {
                // Bar disabled: removes any existing bar window and destroys its engine.
                removeOverlayBar();
            }

            if (blindSpotEnabled) {
                registerBlindSpotBridge();
            } else {
                // Posts OverlayGeometryTask with mode 2 before the controller is disposed.
                TalbevoBottomBarOverlayService svc = instance;
                if (svc != null) mainHandler.post(new OverlayGeometryTask(svc, 2));
                BlindSpotController.disposeInstance();
            }

            if (overlayBarEnabled || blindSpotEnabled) {
                BlindSpotController bs = BlindSpotController.instance;
                // On every start or sync, existing light-topic and AC subscriptions are dropped
                // before the daemon thread below is launched. The AC listener reference is cleared
                // even when there is no client.
                if (bs != null) bs.unsubscribeLightTopics();
                if (OverlayController.acListener != null) {
                    HalApiClient client = HalDaemonManager.halClient;
                    if (client != null) {
                        String[] acEvents = {
                            "ac.onTemperatureChanged",
                            "ac.onAcWindLevelChanged",
                            "ac.onTemperatureUnitChanged" };
                        client.unsubscribe(
                            Arrays.asList(acEvents), OverlayController.acListener);
                    }
                    OverlayController.acListener = null;
                }
                Thread hal = new Thread(new OverlayGeometryTask(this, 3), "TalbevoHalOverlayConn");
                // A daemon thread does not keep the JVM from exiting.
                hal.setDaemon(true);
                hal.start();
            }
            // Refits an open camera window to the settings that were just applied.
            if (blindSpotView != null && blindSpotParams != null) updateBlindSpotGeometry();
        }
        return START_STICKY;
    }

    /**
     * Registers a dynamic proxy for the hidden insets-listener interface; TouchableInsetsHandler
     * answers its calls. Every reflection step sits in one try, so any failure leaves the
     * full-screen window taking all touches, as the log says.
     */
    private void installReflectionBGroup() {
        if (barContainer == null) return;
        try {
            Class<?> internalInsetsInfo = Class.forName("android.view.ViewTreeObserver$InternalInsetsInfo");
            Class<?> listenerCls = Class.forName("android.view.ViewTreeObserver$OnComputeInternalInsetsListener");

            java.lang.reflect.Method setInsets = internalInsetsInfo.getMethod(
                "setTouchableInsets", int.class);
            java.lang.reflect.Field touchableRegionField = internalInsetsInfo.getField("touchableRegion");

            // Fallback used only when the TOUCHABLE_INSETS_REGION constant cannot be read.
            int tempTouchable = 3;
            try {
                java.lang.reflect.Field f = internalInsetsInfo.getField("TOUCHABLE_INSETS_REGION");
                tempTouchable = f.getInt(null);
            } catch (Throwable ignored) {}

            final int finalTouchable = tempTouchable;

            final TalbevoBottomBarOverlayService self = this;
            // The proxy is built with the interface's own class loader.
            Object listener = java.lang.reflect.Proxy.newProxyInstance(
                listenerCls.getClassLoader(),
                new Class<?>[]{listenerCls},
                new TouchableInsetsHandler(self, setInsets, finalTouchable, touchableRegionField));

            java.lang.reflect.Method addListener = android.view.ViewTreeObserver.class
                .getMethod("addOnComputeInternalInsetsListener", listenerCls);
            addListener.invoke(barContainer.getViewTreeObserver(), listener);
            // Stored so that removeOverlayBar can pass the same object to the remove method.
            touchableRegionListener = listener;
            refreshOverlayBar();
            Logger.info("TalbevoOverlaySvc", "touchable-region listener installed (full-screen overlay, bar-strip touch only)");
        } catch (Throwable t) {
            Logger.error("TalbevoOverlaySvc", "FAILED to install touchable-region listener; the full-screen overlay will BLOCK all touches to apps behind it. Hidden internal-insets API unavailable on this build.", t);
        }
    }

    /**
     * Posts to the main looper even when already on it, so the work runs after the current
     * message. It does nothing when no bar exists.
     */
    public final void refreshOverlayBar() {
        if (barContainer == null) return;
        new Handler(Looper.getMainLooper()).post(new ActionRunnable(15, barContainer));
    }

    /**
     * Each enable flag prefers an intent extra and falls back to the saved preference. The
     * defaults differ: with no extras and empty preferences, overlayBarEnabled becomes false and
     * blindSpotEnabled becomes true.
     */
    public final void applyIntentSettings(Intent intent) {
        android.content.SharedPreferences prefs = getSharedPreferences(
            "FlutterSharedPreferences", MODE_PRIVATE);
        overlayBarEnabled = intent != null && intent.hasExtra("overlay_bar_enabled")
            ? intent.getBooleanExtra("overlay_bar_enabled", false)
            : prefs.getBoolean("flutter.talbevo_overlay_bar_enabled", false);
        blindSpotEnabled = intent != null && intent.hasExtra("blind_spot_enabled")
            ? intent.getBooleanExtra("blind_spot_enabled", true)
            : prefs.getBoolean("flutter.talbevo_ivi_blind_spot_enabled", true);
        if (intent != null) {
            String leftSide = intent.getStringExtra("left_panel_side");
            if (leftSide != null) leftPanelSide = leftSide;
            String rightSide = intent.getStringExtra("right_panel_side");
            if (rightSide != null) rightPanelSide = rightSide;
            String drive = intent.getStringExtra("hand_drive");
            if (drive != null) {
                handDrive = drive;
                // The posted value is true for any drive value except "rhd" in any case. For
                // example, "RHD" posts false, while "lhd" posts true.
                OverlayController.postEvent("onHandDriveChanged", !"rhd".equalsIgnoreCase(drive));
            }
            if (intent.hasExtra("supports_fine_ac_controls")) {
                OverlayController.postEvent("onSupportsFineAcControlsChanged",
                    intent.getBooleanExtra("supports_fine_ac_controls", false));
            }
            String darkColorScheme = intent.getStringExtra("dark_color_scheme");
            if (darkColorScheme != null) {
                OverlayController.postEvent("onDarkColorSchemeChanged", darkColorScheme);
            }
        }
        // Camera ids come from an int extra or from a preference stored as a long, which is cast
        // down. The result is -1 when neither is set.
        int leftCamId = intent != null && intent.hasExtra("blind_spot_left_camera_id")
            ? intent.getIntExtra("blind_spot_left_camera_id", -1)
            : (int) prefs.getLong("flutter.talbevo_blind_spot_left_camera_id", -1L);
        int rightCamId = intent != null && intent.hasExtra("blind_spot_right_camera_id")
            ? intent.getIntExtra("blind_spot_right_camera_id", -1)
            : (int) prefs.getLong("flutter.talbevo_blind_spot_right_camera_id", -1L);
        BlindSpotController.userLeftCameraId = leftCamId;
        BlindSpotController.userRightCameraId = rightCamId;
        Logger.info("TalbevoBlindSpot", "setUserCameraConfig: left=" + leftCamId + " right=" + rightCamId);
        // All four rotation and flip values are updated only when the left rotation extra is
        // present. Right-side extras sent alone are ignored.
        if (intent != null && intent.hasExtra("blind_spot_left_rotation_deg")) {
            leftRotationDeg = intent.getIntExtra("blind_spot_left_rotation_deg", 0);
            rightRotationDeg = intent.getIntExtra("blind_spot_right_rotation_deg", 0);
            leftFlipH = intent.getBooleanExtra("blind_spot_left_flip_h", false);
            rightFlipH = intent.getBooleanExtra("blind_spot_right_flip_h", false);
        }
        if (intent != null && intent.hasExtra("blind_spot_min_speed_kmh")) {
            minSpeedKmh = intent.getIntExtra("blind_spot_min_speed_kmh", 0);
        }
        if (intent != null) {
            String dl = intent.getStringExtra("blind_spot_dismiss_label");
            // A null or empty label keeps the previous text.
            if (dl != null && !dl.isEmpty()) dismissLabel = dl;
        }
    }

    /**
     * Returns early if a controller already exists. The controller is published before discovery,
     * so a failed discovery still leaves it registered, and subscribeLightTopics runs in either
     * case.
     */
    public final void registerBlindSpotBridge() {
        if (BlindSpotController.instance != null) return;
        Context appContext = getApplicationContext();
        final BlindSpotController controller = BlindSpotController.instance
            = new BlindSpotController(appContext.getApplicationContext());
        // Discovery is skipped in stub mode and while GltfLoader.blob is null.
        if (!AvmCameraDiscovery.isStubMode()) {
            try {
                boolean keyOk = GltfLoader.blob != null;
                if (!keyOk) {
                    Logger.warn("TalbevoBlindSpot", "store not keyed; skipping camera dump");
                } else {
                    int panoId = AvmCameraDiscovery.resolvePanoCameraId();
                    // A discovered id fills panoramaCameraId only when it is still negative. An id
                    // that is already set is kept.
                    if (panoId >= 0 && BlindSpotController.panoramaCameraId < 0) {
                        BlindSpotController.panoramaCameraId = panoId;
                        Logger.info("TalbevoBlindSpot", "Discovered pano cameraId=" + panoId);
                    }
                    Logger.info("TalbevoBlindSpot", "camera discovery complete (" + AvmCameraDiscovery.discoverCameras().size() + " candidate ids, panoId=" + BlindSpotController.panoramaCameraId + ")");
                }
            } catch (Throwable t) {
                Logger.warn("TalbevoBlindSpot", "Camera discovery failed: " + t.getMessage());
            }
        }
        controller.subscribeLightTopics();
        Logger.info("TalbevoBlindSpot", "register() complete — HAL light subscription active");
        Logger.info("TalbevoOverlaySvc", "blind spot bridge registered (native)");
    }

    /**
     * Copies only size and position into the stored params, keeping the window type chosen during
     * attach. It returns silently when no window exists.
     */
    public final void updateBlindSpotGeometry() {
        if (windowManager == null || blindSpotView == null || blindSpotParams == null) return;
        WindowManager.LayoutParams newParams = buildBlindSpotLayoutParams();
        blindSpotParams.width = newParams.width;
        blindSpotParams.height = newParams.height;
        blindSpotParams.x = newParams.x;
        blindSpotParams.y = newParams.y;
        try { windowManager.updateViewLayout(blindSpotView, blindSpotParams); }
        catch (Throwable t) { Logger.warn("TalbevoOverlaySvc", "update blind spot geometry failed", t); }
    }

    /**
     * A null side becomes "none", which makes buildBlindSpotLayoutParams use the right-side
     * rotation.
     */
    public final void attachBlindSpotWindow(String side) {
        currentSide = (side != null) ? side : "none";
        WindowManager wm = windowManager;
        if (wm == null) { Logger.warn("TalbevoOverlaySvc", "attachBlindSpotWindowInternal: no WindowManager"); return; }
        if (BlindSpotController.instance == null) {
            if (blindSpotEnabled) registerBlindSpotBridge();
            // Registration is attempted only when the blind spot is enabled. Otherwise a missing
            // controller aborts the attach.
            if (BlindSpotController.instance == null) { Logger.warn("TalbevoOverlaySvc", "attachBlindSpotWindowInternal: bridge not registered"); return; }
        }
        // dims[0] and dims[1] are the surface width and height for the chosen side's rotation.
        int[] dims = BlindSpotController.cameraSizeForRotation("left".equals(side) ? leftRotationDeg : rightRotationDeg);
        if (blindSpotView != null) {
            // A buffer of the same size only repositions the window. A different size means
            // rebuilding it, and because detach resets currentSide to "none", the side is restored
            // afterwards.
            if (blindSpotWidthPx == dims[0] && blindSpotHeightPx == dims[1]) { updateBlindSpotGeometry(); return; }
            detachBlindSpotWindow();
            currentSide = side;
        }
        Context ctx = getApplicationContext();
        // The 16dp inset around the surface and pill matches the padding that
        // buildBlindSpotLayoutParams adds to the window size.
        int padding = (int) android.util.TypedValue.applyDimension(
            android.util.TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        blindSpotView = new android.widget.FrameLayout(ctx);
        android.view.SurfaceView sv = new android.view.SurfaceView(ctx);
        sv.getHolder().setFormat(android.graphics.PixelFormat.TRANSLUCENT);
        // A fixed buffer size keeps the camera frame size independent of the view size. The
        // surface is scaled to fit the view.
        sv.getHolder().setFixedSize(dims[0], dims[1]);
        blindSpotWidthPx = dims[0]; blindSpotHeightPx = dims[1];
        sv.getHolder().addCallback(new PreviewSurfaceCallback());
        android.widget.FrameLayout.LayoutParams svLp = new android.widget.FrameLayout.LayoutParams(
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT, android.widget.FrameLayout.LayoutParams.MATCH_PARENT);
        svLp.setMargins(padding, padding, padding, padding);
        blindSpotView.addView(sv, svLp);
        android.widget.TextView pill = new android.widget.TextView(ctx);
        pill.setText(dismissLabel); pill.setTextColor(android.graphics.Color.WHITE);
        pill.setBackgroundColor(0x99000000);
        int hPad = (int) android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        int vPad = (int) android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        pill.setPadding(hPad, vPad, hPad, vPad);
        android.widget.FrameLayout.LayoutParams pillLp = new android.widget.FrameLayout.LayoutParams(
            android.widget.FrameLayout.LayoutParams.WRAP_CONTENT, android.widget.FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
        pillLp.setMargins(padding, padding, 0, 0);
        blindSpotView.addView(pill, pillLp);
        // A click anywhere on the container goes to OverlayDismissListener.
        blindSpotView.setOnClickListener(new OverlayDismissListener());
        // The type set in these params is overwritten on each attempt in the loop below.
        WindowManager.LayoutParams wlp = buildBlindSpotLayoutParams();
        int navBarPanelType = -1;
        // Read by reflection. If the field is missing or unreadable, the value stays -1 and the
        // type is left out of the list.
        try { java.lang.reflect.Field f = WindowManager.LayoutParams.class.getField("TYPE_NAVIGATION_BAR_PANEL"); navBarPanelType = f.getInt(null); } catch (Exception ignored) {}
        int[] typesToTry;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Types are tried in order and the first successful addView wins. The panel type comes
            // first when available.
            typesToTry = navBarPanelType > 0 ? new int[] { navBarPanelType, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT } : new int[] { WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT };
        } else {
            typesToTry = navBarPanelType > 0 ? new int[] { navBarPanelType, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT } : new int[] { WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT };
        }
        boolean attached = false;
        for (int type : typesToTry) {
            wlp.type = type;
            try {
                wm.addView(blindSpotView, wlp);
                attached = true; blindSpotParams = wlp;
                Logger.info("TalbevoOverlaySvc", "blind spot window attached signal=" + side + " type=" + type + " w=" + wlp.width + " h=" + wlp.height + " x=" + wlp.x + " y=" + wlp.y);
                break;
            } catch (Throwable t) { Logger.warn("TalbevoOverlaySvc", "blind spot addView failed type=" + type, t); }
        }
        // Clears the half-built view and size fields when every type fails.
        if (!attached) { Logger.error("TalbevoOverlaySvc", "blind spot window: all window types failed"); detachBlindSpotWindow(); }
    }

    /**
     * Can be called with nothing attached; it then only resets fields. A failed removeView is
     * logged, and the fields are cleared anyway.
     */
    public final void detachBlindSpotWindow() {
        currentSide = "none";
        WindowManager wm = windowManager;
        if (wm != null && blindSpotView != null) {
            try { wm.removeView(blindSpotView); } catch (Exception e) { Logger.warn("TalbevoOverlaySvc", "detach blind spot window failed", e); }
        }
        blindSpotParams = null; blindSpotView = null; blindSpotWidthPx = 0; blindSpotHeightPx = 0;
    }

    /**
     * Callers must have checked windowManager, since it is dereferenced here. Example: on a
     * 1920x1080 landscape screen at density 2 (padding 32) with rotation 0, boxW is 480, boxH is
     * 480*4/3 = 640, so the window is 544x704 at y = 188.
     */
    public final WindowManager.LayoutParams buildBlindSpotLayoutParams() {
        android.view.Display screenDisplay = windowManager.getDefaultDisplay();
        Point realSize = new Point();
        screenDisplay.getRealSize(realSize);
        int padding = (int) android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        int rotation = "left".equals(currentSide) ? leftRotationDeg : rightRotationDeg;
        boolean rotated = rotation == 90 || rotation == 270;
        boolean portrait = realSize.y > realSize.x;
        // Rotated feeds use 35% of the screen width, upright ones 25%. Portrait doubles either
        // fraction.
        float baseFraction = rotated ? 0.35f : 0.25f;
        float totalFraction = portrait ? baseFraction * 2.0f : baseFraction;
        int boxW = Math.max(1, (int) (realSize.x * totalFraction));
        // An upright box is taller than wide at 4:3. A rotated one is 3:4: at 1920 wide, boxW is
        // 672 and boxH is 504.
        int boxH = Math.max(1, (int) (boxW * (rotated ? 3.0f : 4.0f) / (rotated ? 4.0f : 3.0f)));
        int size = boxW + padding * 2;
        int h = boxH + padding * 2;

        // Centered vertically, and clamped to 0 when the window is taller than the screen.
        int y = Math.max(0, (realSize.y - h) / 2);
        String panelSide = "right".equalsIgnoreCase(currentSide) ? rightPanelSide : leftPanelSide;
        // An explicit left or right panel side wins. Otherwise the window goes left unless
        // handDrive is "rhd".
        boolean isLeft = "left".equalsIgnoreCase(panelSide) || (!"right".equalsIgnoreCase(panelSide) && !"rhd".equalsIgnoreCase(handDrive));
        // Right placement puts the window flush against the right edge: in the 1920-wide example,
        // x = 1920 - 544 = 1376.
        int x = isLeft ? 0 : Math.max(0, realSize.x - size);

        WindowManager.LayoutParams wlp = new WindowManager.LayoutParams(
            size, h,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.TRANSLUCENT);
        wlp.gravity = Gravity.TOP | Gravity.START;
        wlp.x = x; wlp.y = y;
        return wlp;
    }

    /**
     * Order matters. The insets listener is removed while the container is still attached, then
     * the window, then the view is detached before the engine is destroyed. Sound and phone
     * resources are released only when an engine existed.
     */
    public final void removeOverlayBar() {
        if (touchableRegionListener != null && barContainer != null) {
            try {
                Class<?> listenerCls = Class.forName("android.view.ViewTreeObserver$OnComputeInternalInsetsListener");
                java.lang.reflect.Method remove = android.view.ViewTreeObserver.class.getMethod("removeOnComputeInternalInsetsListener", listenerCls);
                remove.invoke(barContainer.getViewTreeObserver(), touchableRegionListener);
            } catch (Throwable t) { Logger.warn("TalbevoOverlaySvc", "remove touchable-region listener failed", t); }
            touchableRegionListener = null;
        } else { touchableRegionListener = null; }
        if (windowManager != null && barContainer != null) {
            try { windowManager.removeView(barContainer); } catch (Exception e) { Logger.warn("TalbevoOverlaySvc", "detach bottom bar failed", e); }
        }
        // Cleared even if removeView threw, so a later start can build a fresh bar.
        barLayoutParams = null; barContainer = null;
        if (barView != null) { barView.detachFromFlutterEngine(); barView = null; }
        if (flutterEngine != null) {
            LifecycleChannel lifecycle = flutterEngine.getLifecycleChannel();
            lifecycle.appIsDetached();
            flutterEngine.destroy(); flutterEngine = null;
            SystemHelper.releaseSound();
            PhoneBridge pb = PhoneBridge.instance;
            if (pb != null) { pb.eventSink = null; pb.unregisterStatusReceiver(); pb.closeProfiles(); PhoneBridge.instance = null; }
        }
    }

    /**
     * Creates the channel on each call; creating an existing channel again does not reset the
     * user's settings for it.
     */
    public final Notification buildForegroundNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(NotificationChannelHelper.createOverlayChannel());
        }
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent pendingIntent = null;
        if (launch != null) {
            // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions. Without a
            // launch intent the notification has no tap action.
            pendingIntent = PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // Ongoing, low priority, category service, shown with its time; from O on the channel
        // decides sound, lights and vibration.
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_view)
            .setContentTitle("Talbevo IVI overlay")
            .setContentText("System overlay controls are running")
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setWhen(System.currentTimeMillis()).setShowWhen(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setPriority(Notification.PRIORITY_LOW);
        // Ongoing flag and low priority keep the notification persistent and quiet.
        return builder.build();
    }
}
