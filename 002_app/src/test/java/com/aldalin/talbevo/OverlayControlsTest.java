package com.aldalin.talbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import adbd.AdbServer;
import io.flutter.plugin.common.MethodChannel;
import app.obrilix.HalDaemonManager;
import app.obrilix.OverlayController;
import app.obrilix.SystemHelper;
import app.obrilix.TalbevoBodyworkBridge;
import app.obrilix.TouchBridgeHelper;
import app.vision.OverlayGeometryTask;
import com.aldalin.talbevo.services.TalbevoBottomBarOverlayService;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.embedding.engine.FlutterEngine;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The overlay controls channel, bound by OverlayController.init as the app's and the overlay's engines bind it. */
@RunWith(RobolectricTestRunner.class)
public class OverlayControlsTest {
    final Application app = RuntimeEnvironment.getApplication();
    final FlutterEngine engine = new FlutterEngine(app);
    final List<String> toDart = new ArrayList<>();

    {
        engine.getDartExecutor().getBinaryMessenger().host = new BinaryMessenger.Host() {
            @Override public void onInvoke(String channel, String method, Object args, MethodChannel.Result reply) {
                toDart.add(method + " " + args);
            }
            @Override public void onEvent(String channel, String kind, Object value) {}
        };
        OverlayController.init(engine, app);
    }

    @After
    public void reset() {
        OverlayController.channels.clear();
        OverlayController.acListener = null;
        TalbevoBottomBarOverlayService.instance = null;
        HalDaemonManager.stop();
    }

    /** Calls as Dart would; the answer comes on the main thread (at most 6 s). */
    Object call(String method, Map<String, Object> args) throws InterruptedException {
        Object[] out = {toDart};
        engine.getDartExecutor().getBinaryMessenger().call(OverlayController.CHANNEL, method, args, new MethodChannel.Result() {
            @Override public void success(Object v) { out[0] = Looper.myLooper() == Looper.getMainLooper() ? v : "off main"; }
            @Override public void error(String code, String msg, Object d) { out[0] = "error " + code; }
            @Override public void notImplemented() { out[0] = "notImplemented"; }
        });
        VehicleHost.idleUntil(() -> out[0] != toDart);
        VehicleHost.idleUntil(() -> out[0] != toDart);
        return out[0];
    }

    @Test
    public void climateAndSeatCallsReadAndWriteTheCarThroughTheDaemonAndItsEventsReachDart() throws Exception {
        VehicleHost.startDaemonAndClient();
        TalbevoBottomBarOverlayService svc = Robolectric.buildService(TalbevoBottomBarOverlayService.class).get();
        svc.overlayBarEnabled = true;
        new OverlayGeometryTask(svc, 3).run();

        assertEquals(true, ((Map<?, ?>) call("setAcWindLevel", Map.of("setSource", 1, "level", 4))).get("ok"));
        assertEquals(4, ((Map<?, ?>) call("getAcWindLevel", null)).get("value"));
        VehicleHost.idleUntil(() -> toDart.contains("onAcWindLevelChanged {level=4}"));
        assertTrue(toDart.toString(), toDart.contains("onAcWindLevelChanged {level=4}"));
        call("setSeatHeatingState", Map.of("seatId", 2, "state", 1));
        assertEquals(1, ((Map<?, ?>) call("getSeatHeatingState", Map.of("seatId", 2))).get("value"));
        assertEquals(true, ((Map<?, ?>) call("getAcTemperature", null)).get("ok"));

        Map<?, ?> bad = (Map<?, ?>) call("setSeatHeatingState", Map.of("seatId", 9, "state", 1));
        assertEquals(false, bad.get("ok"));
        assertTrue(String.valueOf(bad.get("error")).contains("seatId must be 1..4"));
        assertEquals(false, ((Map<?, ?>) call("setAcWindLevel", Map.of("level", 4))).get("ok"));
    }

    @Test
    public void overlayBarCallsDriveTheServiceAndItsStrip() throws Exception {
        SystemHelper.cachedTag = "AAAA";
        call("startOverlayBar", null);
        call("stopOverlayBar", null);
        call("syncIviOverlay", null);
        for (String action : new String[] {"START", "STOP", "SYNC"}) {
            Intent sent = shadowOf(app).getNextStartedService();
            assertEquals("com.aldalin.talbevo.overlay." + action, sent.getAction());
            assertEquals("AAAA", sent.getStringExtra("k"));
        }
        assertEquals(false, call("isOverlayRunning", null));
        assertEquals("missing_heightDp", ((Map<?, ?>) call("setOverlayBarHeight", Map.of())).get("error"));

        TalbevoBottomBarOverlayService svc = Robolectric.buildService(TalbevoBottomBarOverlayService.class).create().get();
        svc.barContainer = new app.vision.OutsideTouchFrameLayout(svc);
        svc.screenHeightPx = 470;
        assertEquals(true, ((Map<?, ?>) call("setOverlayBarHeight", Map.of("heightDp", 48))).get("ok"));
        assertEquals(48, svc.barStripPx);
        call("setOverlayBarHeight", Map.of("fullScreen", true));
        assertEquals(470, svc.barStripPx);

        assertEquals(null, call("noteVehiclePowerState", Map.of("off", true)));
        assertTrue(TalbevoBodyworkBridge.vehiclePowerOff);
        assertEquals("notImplemented", call("nothing", null));
    }

    @Test
    public void openControlsLaunchesTheAppAndTheHiddenFullscreenCommandsFail() throws Exception {
        assertEquals(true, ((Map<?, ?>) call("openAcControls", null)).get("ok"));
        assertEquals("ac", shadowOf(app).getNextStartedActivity().getStringExtra("talbevo_open"));
        assertEquals("vault: string 22 unavailable",
                ((Map<?, ?>) call("setRespectFullscreenEnabled", Map.of("enabled", true))).get("error"));
        // No adbd on 5555: the policy write fails, answered on the main thread as every controls call.
        assertEquals(false, ((Map<?, ?>) call("setImmersiveNavigationEnabled", Map.of("enabled", true))).get("ok"));
    }

    @Test
    public void navigationKeysGoThroughTheTouchShell() throws Exception {
        try (ServerSocket adbd = AdbServer.start(0)) {
            TouchBridgeHelper.adbPort = adbd.getLocalPort();
            assertEquals(true, ((Map<?, ?>) call("goBack", null)).get("ok"));
        } finally {
            TouchBridgeHelper.adbPort = 5555;
            TouchBridgeHelper.activeSession = null;
        }
    }
}
