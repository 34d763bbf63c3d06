// Stand-in for MapLibre's MapView (the native renderer can't load here): a plain FrameLayout that hands out its map.
package org.maplibre.android.maps;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.geometry.LatLng;

/**
 * Draws nothing: the map keeps its camera, style, sources and layers in memory. Map-ready
 * callbacks run on the main looper, as the real view calls them once its renderer is up.
 */
public class MapView extends FrameLayout {

    private static final String STATE_SAVED = "maplibre_savedState";
    private static final String STATE_CAMERA = "maplibre_cameraPosition";

    private final MapLibreMap map = new MapLibreMap();
    private boolean destroyed;

    public MapView(Context context) {
        super(context);
    }

    /** Takes the camera back from a state written by onSaveInstanceState. */
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState == null || !savedInstanceState.getBoolean(STATE_SAVED)) return;
        double[] camera = savedInstanceState.getDoubleArray(STATE_CAMERA);
        if (camera != null) {
            map.moveCamera(CameraUpdateFactory.newCameraPosition(
                    new CameraPosition(new LatLng(camera[0], camera[1]), camera[2], camera[3], camera[4], null)));
        }
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        post(() -> {
            if (!destroyed) callback.onMapReady(map);
        });
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(STATE_SAVED, true);
        CameraPosition camera = map.getCameraPosition();
        outState.putDoubleArray(STATE_CAMERA, new double[] {camera.target.getLatitude(),
                camera.target.getLongitude(), camera.zoom, camera.tilt, camera.bearing});
    }

    // Start, resume, pause, stop and low memory drive the renderer, which is absent here.
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        destroyed = true;
        map.onDestroy();
    }
}
