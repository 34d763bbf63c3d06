package com.aldalin.talbevo;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import io.flutter.plugin.common.MethodChannel;
import app.obrilix.HalDaemonManager;
import app.obrilix.SystemCallHandler;
import app.obrilix.SystemHelper;
import vehicle.VehiclePlatformHandler;
import app.vision.CameraStringStore;
import talbevo.channel.ChannelDispatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The vehicle channels that need only the HAL daemon and the platform, bound as MainActivity.configureFlutterEngine binds them. */
@RunWith(RobolectricTestRunner.class)
public class VehicleChannelsTest {

    @Test
    public void halApiServiceStartsTheClientThatCallsAndSubscribesThenStops() throws Exception {
        VehicleHost host = new VehicleHost();
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        new MethodChannel(host.messenger, "talbevo_hal_api_service").setMethodCallHandler(new ChannelDispatcher(4, activity));
        VehicleHost.startDaemon();
        assertEquals(Boolean.TRUE, host.call("talbevo_hal_api_service", "start", null));
        VehicleHost.idleUntil(() -> HalDaemonManager.halClient.isSocketConnected());
        assertEquals(Boolean.TRUE, ((Map<?, ?>) host.call("talbevo_hal_api_service", "status", null)).get("connected"));

        assertEquals(250, CameraStringStore.callHalRpc("tyre", "getTyrePressureValue",
                new JSONObject("{\"area\":4}"), 8000L).get("value"));
        List<String> got = new ArrayList<>();
        HalDaemonManager.halClient.subscribe(Collections.singletonList("ac.onAcWindLevelChanged"),
                (topic, data) -> got.add(topic + data));
        VehicleHost.idleUntil(() -> !got.isEmpty());
        got.clear();
        CameraStringStore.callHalRpc("ac", "setAcWindLevel", new JSONObject("{\"setSource\":1,\"level\":6}"), 8000L);
        VehicleHost.idleUntil(() -> !got.isEmpty());
        assertEquals("[ac.onAcWindLevelChanged{\"level\":6}]", got.toString());

        assertEquals(Boolean.TRUE, host.call("talbevo_hal_api_service", "stop", null));
        assertEquals(Boolean.FALSE, ((Map<?, ?>) host.call("talbevo_hal_api_service", "status", null)).get("running"));
        assertEquals("not connected", CameraStringStore.callHalRpc("ac", "getAcWindLevel", new JSONObject(), 8000L).get("error"));
    }

    @Test
    public void vehiclePlatformTellsTheDl5HeadUnitAndTheDisabledFallback() {
        VehicleHost host = new VehicleHost();
        new MethodChannel(host.messenger, "talbevo_vehicle_platform").setMethodCallHandler(
                new VehiclePlatformHandler(RuntimeEnvironment.getApplication(), false));
        assertEquals("{fallbackEnabled=false, halConnected=false, platform=dl5}",
                new TreeMap<>((Map<?, ?>) host.call("talbevo_vehicle_platform", "getPlatformInfo", null)).toString());
    }

    @Test
    public void bydPermissionsAreAskedWith5202AndAnsweredByName() {
        VehicleHost host = new VehicleHost();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new MethodChannel(host.messenger, "talbevo_byd_vehicle_permissions").setMethodCallHandler(new SystemCallHandler(activity, 0));
        String perm = "android.permission.BYDAUTO_BODYWORK_COMMON";
        assertEquals("error bad_args permissions required",
                host.call("talbevo_byd_vehicle_permissions", "requestPermissions", null));
        Map<String, Object> args = Map.of("permissions", List.of(perm));
        assertEquals(Map.of(perm, false), host.call("talbevo_byd_vehicle_permissions", "checkPermissions", args));
        assertEquals(null, host.call("talbevo_byd_vehicle_permissions", "requestPermissions", args));
        assertEquals(5202, Shadows.shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(true, SystemHelper.pendingBydResult != null);
    }
}
