package com.aldalin.talbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.EventChannel;
import app.cluster.ClusterMethodHandler;
import app.obrilix.AmbientLightingBridge;
import app.obrilix.HalDaemonManager;
import app.obrilix.TalbevoBodyworkBridge;
import app.obrilix.VehicleTelemetry;
import app.vision.AvmCameraDiscovery;
import app.vision.CameraStringStore;
import car.bodywork.BodyworkDevice;
import car.telemetry.CarAdapterHolder;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The vehicle bridges bound as MainActivity.configureFlutterEngine binds them, against the daemon (HAL path) and the vendor car
 * library stand-in in-process (DL5 path). Ordered: the DL5 telemetry session takes over the stand-in's one HVAC
 * listener from the daemon.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VehicleBridgesTest {
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final Context ctx = activity.getApplicationContext();
    final VehicleHost host = new VehicleHost();

    @After
    public void stopClient() {
        HalDaemonManager.stop();
        AvmCameraDiscovery.stubMode = null;
    }

    static void setTemperature(int value) throws Exception {
        CameraStringStore.callHalRpc("ac", "setAcTemperature", new JSONObject().put("value", value), 8000L);
    }

    @Test
    public void ambientLightingFollowsTheTemperatureThenReleasesAndAnswersErrors() throws Exception {
        String ch = "talbevo_ambient_lighting";
        AmbientLightingBridge bridge = new AmbientLightingBridge(activity);
        new MethodChannel(host.messenger, ch).setMethodCallHandler(bridge);
        // A refused enable leaves the flag off: the same call is refused again, and is taken once the HAL is up.
        for (int i = 0; i < 2; i++) {
            assertEquals("error hal_fallback_disabled Hal service call failed, and fallback is disabled",
                    host.call(ch, "setEnabled", Map.of("enabled", true)));
            assertEquals("error hal_unavailable HAL not connected — door alert requires talbevo_hal_api_service",
                    host.call(ch, "setDoorAlertEnabled", Map.of("enabled", true)));
        }
        VehicleHost.startDaemonAndClient();
        assertEquals("error bad_args enabled required", host.call(ch, "setEnabled", Map.of()));
        assertEquals("error bad_args color must be 1..31", host.call(ch, "setColor", Map.of("color", 40)));
        // The DL5 daemon serves no setting.*IAL*: the write is refused and Dart hears it.
        assertEquals("error hal_fallback_disabled Hal service call failed, and fallback is disabled",
                host.call(ch, "setColor", Map.of("color", 5)));
        assertEquals(true, host.call(ch, "setDoorAlertEnabled", Map.of("enabled", true)));
        assertEquals(true, host.call(ch, "setEnabled", Map.of("enabled", true)));
        assertTrue(bridge.doorListener != null && bridge.acListener != null);
        setTemperature(31);
        setTemperature(32);
        Thread.sleep(300);
        VehicleHost.idleUntil(() -> bridge.overrideActive);
        assertTrue(bridge.overrideActive);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(false, bridge.overrideActive);
    }

    @Test
    public void bodyworkCallsGoToTheDaemonElseToTheDl5Device() throws Exception {
        VehicleHost.startDaemonAndClient();
        TalbevoBodyworkBridge bridge = new TalbevoBodyworkBridge(ctx, activity);
        new MethodChannel(host.messenger, "talbevo_vehicle_bodywork").setMethodCallHandler(new ClusterMethodHandler(bridge, 1, ctx));
        String ch = "talbevo_vehicle_bodywork";
        host.call(ch, "setWindowTargetPercent", Map.of("area", 2, "percent", 40));
        assertEquals(Map.of("percent", 40), host.call(ch, "getWindowOpenPercent", Map.of("area", 2)));
        assertEquals(Map.of("error", "bad_args", "message", "area is required"),
                host.call(ch, "getWindowOpenPercent", Map.of()));
        HalDaemonManager.stop();
        AvmCameraDiscovery.stubMode = false;
        assertEquals("error hal_fallback_disabled Hal service call failed, and fallback is disabled",
                host.call(ch, "getMoonRoofConfig", null));
        AvmCameraDiscovery.stubMode = true;
        assertEquals(40, host.call(ch, "getWindowOpenPercent", Map.of("area", 2)));
        assertEquals("error bad_args area is required", host.call(ch, "getWindowOpenPercent", Map.of()));
        assertEquals("error dl5_not_implemented DL5 setDoorState not yet implemented", host.call(ch, "setDoorState", null));
        assertEquals("error no_event_sink bodywork power stream not active", callAndIdle(ch, "switchToHalMode"));
    }

    Object callAndIdle(String ch, String method) {
        Object[] out = new Object[1];
        host.messenger.call(ch, method, null, new MethodChannel.Result() {
            @Override public void success(Object v) { out[0] = v; }
            @Override public void error(String c, String m, Object d) { out[0] = "error " + c + " " + m; }
            @Override public void notImplemented() { out[0] = "notImplemented"; }
        });
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return out[0];
    }

    @Test
    public void bodyworkPowerEventsComeFromTheHalSubscriptionElseFromTheDl5Listener() throws Exception {
        VehicleHost.startDaemonAndClient();
        TalbevoBodyworkBridge bridge = new TalbevoBodyworkBridge(ctx, activity);
        new EventChannel(host.messenger, "talbevo_vehicle_bodywork_power_events").setStreamHandler(bridge);
        host.messenger.listen("talbevo_vehicle_bodywork_power_events", null);
        host.awaitEvents();
        CameraStringStore.callHalRpc("bodywork", "setWindowTargetPercent", new JSONObject("{\"area\":3,\"percent\":55}"), 8000L);
        // The daemon's first body packet: every body value, the new window percent among them.
        assertTrue(host.awaitEvents().contains(Map.of("event", "onWindowOpenPercentChanged", "area", "3", "percent", "55",
                "source", "hal_listener")));
        host.messenger.cancel("talbevo_vehicle_bodywork_power_events");
        HalDaemonManager.stop();
        AvmCameraDiscovery.stubMode = true;
        host.messenger.listen("talbevo_vehicle_bodywork_power_events", null);
        assertEquals("dl5_direct", ((Map<?, ?>) host.awaitEvents().get(0)).get("mode"));
        BodyworkDevice.body(ctx).setWindowOpenPercentLeftFront(10);
        assertEquals(Map.of("event", "onPowerLevelChanged", "level", "2", "source", "dl5_direct"),
                host.awaitEvents().get(0));
        host.messenger.cancel("talbevo_vehicle_bodywork_power_events");
    }

    @Test
    public void telemetrySendsASnapshotThenChangesOnBothPathsAndStopsOnCancel() throws Exception {
        VehicleHost.startDaemonAndClient();
        String ch = "talbevo_vehicle_telemetry_events";
        new EventChannel(host.messenger, ch).setStreamHandler(new VehicleTelemetry(ctx, activity));
        AvmCameraDiscovery.stubMode = false;
        host.messenger.listen(ch, Map.of("fuelType", "PHEV"));
        Map<?, ?> snapshot = (Map<?, ?>) host.awaitEvents().get(0);
        assertEquals("240", snapshot.get("FL"));
        assertTrue(snapshot.toString(), snapshot.containsKey("fuelPercentageValue"));
        setTemperature(27);
        assertTrue(host.awaitEvents().contains(Map.of("acTemperatureMain", 27)));
        host.messenger.cancel(ch);
        // Cancel leaves the HAL client no subscription, accelerate/brake and range/mileage among them.
        assertEquals(Map.of(), HalDaemonManager.halClient.subscribers);

        HalDaemonManager.stop();
        AvmCameraDiscovery.stubMode = true;
        host.messenger.listen(ch, Map.of("fuelType", "EV"));
        snapshot = (Map<?, ?>) host.awaitEvents().get(0);
        assertEquals("250", snapshot.get("tyrePressureRR"));
        assertTrue(snapshot.toString(), !snapshot.containsKey("fuelPercentageValue"));
        CarAdapterHolder.getInstance(ctx).getHvacManager().setAcTemperatureMain(19);
        assertTrue(host.awaitEvents().contains(Map.of("acTemperatureMain", 19)));
        host.messenger.cancel(ch);
        CarAdapterHolder.getInstance(ctx).getHvacManager().setAcTemperatureMain(20);
        assertEquals(List.of(), host.awaitEvents());
    }
}
