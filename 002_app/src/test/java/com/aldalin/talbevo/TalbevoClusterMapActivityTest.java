package com.aldalin.talbevo;

import static org.junit.Assert.assertEquals;

import android.view.View;

import io.flutter.plugin.common.MethodChannel;
import actions.NoTargetMethodHandler;
import app.cluster.MapStateHolder;
import io.flutter.plugin.common.BinaryMessenger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.geojson.LineString;
import org.maplibre.geojson.Point;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TalbevoClusterMapActivityTest {

    @After
    public void clearState() {
        MapStateHolder.styleConfig = null;
        MapStateHolder.activityRef = null;
    }

    @Test
    public void drawsPublishedRoutePositionAndGuidance() {
        TalbevoClusterMapActivity activity = Robolectric.buildActivity(TalbevoClusterMapActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Map<String, Object> guidance = new HashMap<>();
        guidance.put("glyph", 0xf062);
        guidance.put("distance", "300 m");
        guidance.put("instruction", "Turn left onto Strand");
        Map<String, Object> state = new HashMap<>();
        state.put("routeEpoch", 1);
        // A bad point is skipped; a route left with one point is dropped.
        state.put("routes", Arrays.asList(Arrays.asList(Arrays.asList(51.5, -0.12), Arrays.asList("x", 1),
                Arrays.asList(51.51, -0.13)), Arrays.asList(Arrays.asList(51.0, 0.0))));
        state.put("position", position(51.5, -0.12, 90.0));
        state.put("guidance", guidance);
        MapStateHolder.styleConfig = state;
        activity.applyState(state);

        List<Point> route = ((LineString) activity.routeSource.querySourceFeatures(null).get(0).geometry()).coordinates();
        assertEquals(1, activity.routeSource.querySourceFeatures(null).size());
        assertEquals(Arrays.asList(Point.fromLngLat(-0.12, 51.5), Point.fromLngLat(-0.13, 51.51)), route);
        assertEquals(Point.fromLngLat(-0.12, 51.5), activity.puckSource.querySourceFeatures(null).get(0).geometry());
        assertEquals(View.VISIBLE, activity.guidancePanel.getVisibility());
        assertEquals("Turn left onto Strand", activity.instructionView.getText().toString());
        assertEquals("300 m", activity.distanceView.getText().toString());

        // A fix about 55 m on glides there over a second; without guidance the panel hides.
        state.put("position", position(51.5005, -0.12, 350.0));
        state.remove("guidance");
        activity.applyState(state);
        assertEquals(View.GONE, activity.guidancePanel.getVisibility());
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        CameraPosition camera = activity.mapLibreMap.getCameraPosition();
        assertEquals(51.5005, camera.target.getLatitude(), 1e-9);
        assertEquals(350.0, camera.bearing, 1e-9);
    }

    @Test
    public void theCameraKeepsOneTiltFromUpdateToUpdate() {
        TalbevoClusterMapActivity activity = Robolectric.buildActivity(TalbevoClusterMapActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Map<String, Object> state = new HashMap<>();
        state.put("position", position(51.5, -0.12, 90.0));
        activity.applyState(state);
        assertEquals(60.0, activity.mapLibreMap.getCameraPosition().tilt, 0.0);
        // A fix about 1.1 km on jumps there, at the same tilt.
        state.put("position", position(51.51, -0.12, 90.0));
        activity.applyState(state);
        assertEquals(60.0, activity.mapLibreMap.getCameraPosition().tilt, 0.0);
    }

    @Test
    public void navPublishedBeforeTheMapIsUpIsDrawnOnceItsStyleIsReadyThenAtOnce() {
        BinaryMessenger messenger = new BinaryMessenger();
        new MethodChannel(messenger, "talbevo_cluster_nav_publish").setMethodCallHandler(new NoTargetMethodHandler(3));
        List<Object> replies = new ArrayList<>();
        MethodChannel.Result reply = new MethodChannel.Result() {
            @Override public void success(Object result) { replies.add(result); }
            @Override public void error(String code, String message, Object details) { replies.add(code); }
            @Override public void notImplemented() { replies.add("notImplemented"); }
        };
        Map<String, Object> state = new HashMap<>();
        state.put("routeEpoch", 1);
        state.put("routes", Arrays.asList(Arrays.asList(Arrays.asList(51.5, -0.12), Arrays.asList(51.51, -0.13))));
        state.put("position", position(51.5, -0.12, 90.0));
        messenger.call("talbevo_cluster_nav_publish", "publish", state, reply);

        TalbevoClusterMapActivity activity = Robolectric.buildActivity(TalbevoClusterMapActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(2, ((LineString) activity.routeSource.querySourceFeatures(null).get(0).geometry()).coordinates().size());
        assertEquals(View.GONE, activity.guidancePanel.getVisibility());

        Map<String, Object> next = new HashMap<>(state);
        next.put("guidance", Map.of("glyph", 0xf062, "distance", "300 m", "instruction", "Turn left onto Strand"));
        messenger.call("talbevo_cluster_nav_publish", "publish", next, reply);
        assertEquals("Turn left onto Strand", activity.instructionView.getText().toString());
        assertEquals(Arrays.asList(null, null), replies);
    }

    private static Map<String, Object> position(double lat, double lng, double bearing) {
        Map<String, Object> position = new HashMap<>();
        position.put("lat", lat);
        position.put("lng", lng);
        position.put("bearing", bearing);
        return position;
    }
}
