package app.obrilix;

import android.app.Activity;
import android.view.View;

import io.flutter.plugin.common.MethodCall;
import app.vision.Logger;
import io.flutter.plugin.common.BinaryMessenger;

import java.util.HashMap;
import java.util.List;

import org.maplibre.android.MapLibre;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.maps.Style;
import org.maplibre.maplibregl.TalbevoNavModelLayer;
import io.flutter.plugin.common.MethodChannel;

/**
 * The {@code talbevo_nav_map_host} channel's object: a native MapLibre map behind the Flutter view
 * for navigation, its style and camera set from Dart, with the 3D car layer (TalbevoNavModelLayer)
 * placed on it from the mesh that talbevo_nav_mesh loads. onMapReady and onStyleLoaded go back on
 * the same channel.
 */
public final class NavMapHost {
    public final Activity activity;
    public final MethodChannel channel;
    public final MapView view;
    public final TalbevoNavModelLayer modelLayer = new TalbevoNavModelLayer();
    public MapLibreMap map;
    public Style style;

    public NavMapHost(Activity activity, BinaryMessenger messenger) {
        this.activity = activity;
        this.channel = new MethodChannel(messenger, "talbevo_nav_map_host");
        MapLibre.getInstance(activity);
        view = new MapView(activity);
        view.onCreate(null);
        view.getMapAsync(map -> {
            this.map = map;
            channel.invokeMethod("onMapReady", null, null);
        });
    }

    static double num(MethodCall call, String key, double fallback) {
        Object value = call.argument(key);
        return value instanceof Number ? ((Number) value).doubleValue() : fallback;
    }

    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if ("setVisible".equals(call.method)) {
            view.setVisibility(Boolean.TRUE.equals(call.argument("visible")) ? View.VISIBLE : View.INVISIBLE);
            result.success(null);
            return;
        }
        if ("dispose".equals(call.method)) {
            if (style != null) modelLayer.remove(style);
            view.onDestroy();
            map = null;
            style = null;
            result.success(null);
            return;
        }
        if (map == null) {
            result.error("NOT_READY", "map not ready", null);
            return;
        }
        switch (call.method) {
            case "setStyle":
                map.setStyle(new Style.Builder().fromUri((String) call.argument("styleUrl")), loaded -> {
                    style = loaded;
                    channel.invokeMethod("onStyleLoaded", null, null);
                });
                result.success(null);
                return;
            case "moveCamera": {
                CameraPosition now = map.getCameraPosition();
                LatLng target = new LatLng(num(call, "latitude", now.target.getLatitude()),
                        num(call, "longitude", now.target.getLongitude()));
                map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(target,
                        num(call, "zoom", now.zoom), num(call, "tilt", now.tilt), num(call, "bearing", now.bearing),
                        null)));
                result.success(null);
                return;
            }
            case "getCamera": {
                CameraPosition now = map.getCameraPosition();
                HashMap<String, Object> camera = new HashMap<>();
                camera.put("latitude", now.target.getLatitude());
                camera.put("longitude", now.target.getLongitude());
                camera.put("zoom", now.zoom);
                camera.put("tilt", now.tilt);
                camera.put("bearing", now.bearing);
                result.success(camera);
                return;
            }
        }
        if (style == null) {
            result.error("NOT_READY", "style not loaded", null);
            return;
        }
        switch (call.method) {
            case "addModel": {
                // The mesh as loadMesh gave it: 7 floats a vertex and triangle indices.
                List<Number> v = call.argument("vertices"), i = call.argument("indices");
                float[] vertices = new float[v.size()];
                for (int k = 0; k < vertices.length; k++) vertices[k] = v.get(k).floatValue();
                int[] indices = new int[i.size()];
                for (int k = 0; k < indices.length; k++) indices[k] = i.get(k).intValue();
                modelLayer.add(style, vertices, indices, vertices.length / 7,
                        (float) num(call, "yawOffsetRad", 0), (float) num(call, "scale", 1));
                if (!modelLayer.added) Logger.warn("TalbevoNavMapHost", "3D car layer not added");
                result.success(modelLayer.added);
                return;
            }
            case "setModelPose":
                modelLayer.setPose(num(call, "latitude", 0), num(call, "longitude", 0),
                        (float) num(call, "heading", 0), Boolean.TRUE.equals(call.argument("visible")));
                result.success(null);
                return;
            case "setModelTint":
                modelLayer.setBodyTint((float) num(call, "r", 1), (float) num(call, "g", 1),
                        (float) num(call, "b", 1), Boolean.TRUE.equals(call.argument("solid")));
                result.success(null);
                return;
            case "removeModel":
                modelLayer.remove(style);
                result.success(null);
                return;
            default:
                result.notImplemented();
        }
    }
}
