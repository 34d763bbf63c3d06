package com.aldalin.talbevo.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;

import io.flutter.plugin.common.MethodChannel;
import app.obrilix.BlindSpotController;
import app.obrilix.HalDaemonManager;
import app.obrilix.OverlayController;
import app.vision.EncryptedStrings;
import io.flutter.embedding.engine.systemchannels.LifecycleChannel;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The overlay service's actions, as the app's intents start it. */
@RunWith(RobolectricTestRunner.class)
public class TalbevoBottomBarOverlayServiceTest {
    static final String P = "com.aldalin.talbevo.overlay.";
    final Context app = RuntimeEnvironment.getApplication();

    @After
    public void reset() {
        EncryptedStrings.serviceNames = null;
        OverlayController.channels.clear();
        OverlayController.acListener = null;
        BlindSpotController.disposeInstance();
        HalDaemonManager.stop();
    }

    Intent intent(String action) {
        return new Intent(app, TalbevoBottomBarOverlayService.class).setAction(P + action).putExtra("k", "AAAA");
    }

    ServiceController<TalbevoBottomBarOverlayService> start(Intent intent) {
        ServiceController<TalbevoBottomBarOverlayService> c =
                Robolectric.buildService(TalbevoBottomBarOverlayService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /** The bar window's touchable region, as the window manager asks for it. */
    static Rect touchable(View bar) throws Exception {
        Class<?> infoClass = Class.forName("android.view.ViewTreeObserver$InternalInsetsInfo");
        Object info = infoClass.getConstructor().newInstance();
        java.lang.reflect.Method dispatch =
                ViewTreeObserver.class.getDeclaredMethod("dispatchOnComputeInternalInsets", infoClass);
        dispatch.setAccessible(true);
        dispatch.invoke(bar.getViewTreeObserver(), info);
        return ((Region) infoClass.getField("touchableRegion").get(info)).getBounds();
    }

    static Object callDart(TalbevoBottomBarOverlayService svc, String channel, String method) {
        Object[] out = {"none"};
        svc.flutterEngine.getDartExecutor().getBinaryMessenger().call(channel, method, null, new MethodChannel.Result() {
            @Override public void success(Object v) { out[0] = v; }
            @Override public void error(String code, String msg, Object d) { out[0] = code; }
            @Override public void notImplemented() { out[0] = "notImplemented"; }
        });
        return out[0];
    }

    @Test
    public void startShowsTheNotificationAndTheBarEngineInAFullScreenWindowTouchableOnTheStrip() throws Exception {
        TalbevoBottomBarOverlayService svc = start(intent("START")
                .putExtra("overlay_bar_enabled", true).putExtra("blind_spot_enabled", false)).get();
        Notification n = shadowOf(svc).getLastForegroundNotification();
        assertEquals(22041, shadowOf(svc).getLastForegroundNotificationId());
        assertEquals("talbevo_overlay_bar", n.getChannelId());
        assertEquals("System overlay controls are running", n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        assertEquals("overlayMain", svc.flutterEngine.getDartExecutor().entrypoint.dartEntrypointFunctionName);
        assertEquals(LifecycleChannel.AppLifecycleState.RESUMED, svc.flutterEngine.getLifecycleChannel().state);
        assertEquals("notImplemented", callDart(svc, "talbevo_app_launch", "nothing"));
        assertEquals(false, callDart(svc, "talbevo_overlay_controls", "isOverlayRunning"));
        assertEquals(true, callDart(svc, "talbevo_sound", "playClick"));

        assertTrue(svc.barContainer.isAttachedToWindow());
        assertEquals(svc.screenHeightPx, svc.barLayoutParams.height);
        assertEquals(65, svc.barStripPx);
        assertEquals(new Rect(0, svc.screenHeightPx - 65, svc.screenWidthPx, svc.screenHeightPx),
                touchable(svc.barContainer));
    }

    @Test
    public void nullIntentStartsFromThePreferencesAndAMissingKeyStops() {
        app.getSharedPreferences("FlutterSharedPreferences", 0).edit()
                .putBoolean("flutter.talbevo_overlay_bar_enabled", true)
                .putBoolean("flutter.talbevo_ivi_blind_spot_enabled", false).commit();
        TalbevoBottomBarOverlayService noKey = Robolectric.setupService(TalbevoBottomBarOverlayService.class);
        noKey.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(noKey).isStoppedBySelf());

        EncryptedStrings.serviceNames = new String[0];
        TalbevoBottomBarOverlayService svc = Robolectric.setupService(TalbevoBottomBarOverlayService.class);
        svc.onStartCommand(null, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(svc).isStoppedBySelf());
        assertTrue(svc.overlayBarEnabled);
        assertFalse(svc.blindSpotEnabled);
        assertTrue(svc.barContainer.isAttachedToWindow());
    }

    @Test
    public void setBarHiddenEmptiesTheTouchableRegionAndStopTearsAllDown() throws Exception {
        ServiceController<TalbevoBottomBarOverlayService> c = start(intent("SYNC")
                .putExtra("overlay_bar_enabled", true).putExtra("blind_spot_enabled", false));
        TalbevoBottomBarOverlayService svc = c.get();
        View bar = svc.barContainer;
        c.withIntent(new Intent(P + "SET_BAR_HIDDEN").putExtra("hidden", true)).startCommand(0, 2);
        assertEquals(View.GONE, bar.getVisibility());
        assertTrue(touchable(bar).isEmpty());

        c.withIntent(new Intent(P + "STOP")).startCommand(0, 3);
        assertTrue(shadowOf(svc).isStoppedBySelf());
        c.destroy();
        assertFalse(bar.isAttachedToWindow());
        assertTrue(svc.flutterEngine == null && TalbevoBottomBarOverlayService.instance == null);
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void bothFeaturesOffStops() {
        TalbevoBottomBarOverlayService svc = start(intent("SYNC")
                .putExtra("overlay_bar_enabled", false).putExtra("blind_spot_enabled", false)).get();
        assertTrue(shadowOf(svc).isStoppedBySelf());
        assertNull(svc.barContainer);
    }

    @Test
    public void blindSpotCommandShowsTheSideInAWindowCentredOnItsEdge() {
        TalbevoBottomBarOverlayService svc = start(intent("BLIND_SPOT_CMD").putExtra("blind_spot_enabled", true)
                .putExtra("hand_drive", "rhd").putExtra("blind_spot_command", "show")
                .putExtra("blind_spot_side", "left")).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("left", BlindSpotController.instance.activeSide);
        assertEquals("left", svc.currentSide);
        assertTrue(svc.blindSpotView.isAttachedToWindow());
        assertEquals((realHeight(svc) - svc.blindSpotParams.height) / 2, svc.blindSpotParams.y);
        assertEquals(realWidth(svc) - svc.blindSpotParams.width, svc.blindSpotParams.x);
    }

    static int realHeight(TalbevoBottomBarOverlayService svc) {
        android.graphics.Point p = new android.graphics.Point();
        svc.windowManager.getDefaultDisplay().getRealSize(p);
        return p.y;
    }

    static int realWidth(TalbevoBottomBarOverlayService svc) {
        android.graphics.Point p = new android.graphics.Point();
        svc.windowManager.getDefaultDisplay().getRealSize(p);
        return p.x;
    }

    @Test
    public void activeWhenTheOverlayProcessRuns() {
        assertFalse(TalbevoBottomBarOverlayService.isOverlayServiceActive(app));
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo();
        p.processName = "com.aldalin.talbevo:talbevo_overlay";
        List<ActivityManager.RunningAppProcessInfo> list = new ArrayList<>();
        list.add(p);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(list);
        assertTrue(TalbevoBottomBarOverlayService.isOverlayServiceActive(app));
    }

    @Test
    public void aDisplayChangeResizesTheBarWindowAndItsStrip() throws Exception {
        TalbevoBottomBarOverlayService svc = start(intent("START")
                .putExtra("overlay_bar_enabled", true).putExtra("blind_spot_enabled", false)).get();
        RuntimeEnvironment.setQualifiers("w600dp-h300dp");
        svc.displayListener.onDisplayChanged(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(300, svc.barLayoutParams.height);
        assertEquals(new Rect(0, 300 - 65, 600, 300), touchable(svc.barContainer));
    }
}
