// Stand-in for MapLibre's MapLibreMap: the camera and the current style, kept in memory.
package org.maplibre.android.maps;

import android.os.Handler;
import android.os.Looper;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdate;
import org.maplibre.android.geometry.LatLng;

public final class MapLibreMap {

    public interface CancelableCallback {
        void onCancel();

        void onFinish();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private CameraPosition camera = new CameraPosition(new LatLng(0.0, 0.0), 0.0, 0.0, 0.0, null);
    private Style style;
    private boolean destroyed;

    MapLibreMap() {
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        moveCamera(update, null);
    }

    /** Values left unset (-1, or a null target or padding) keep the camera's current ones. */
    public void moveCamera(CameraUpdate update, CancelableCallback callback) {
        CameraPosition next = update.getCameraPosition(this);
        if (next != null) {
            camera = new CameraPosition(next.target != null ? next.target : camera.target,
                    next.zoom != -1 ? next.zoom : camera.zoom,
                    next.tilt != -1 ? next.tilt : camera.tilt,
                    next.bearing != -1 ? next.bearing : camera.bearing,
                    next.padding != null ? next.padding : camera.padding);
        }
        if (callback != null) callback.onFinish();
    }

    /**
     * Starts loading a new style, which replaces the current one. The callback runs once it has
     * loaded, on the main looper; a style replaced before then never reports.
     */
    public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
        Style next = new Style(builder.getUri());
        style = next;
        handler.post(() -> {
            if (destroyed || style != next) return;
            next.fullyLoaded = true;
            if (callback != null) callback.onStyleLoaded(next);
        });
    }

    /** The current style once it has loaded, else null. */
    public Style getStyle() {
        return style != null && style.fullyLoaded ? style : null;
    }

    void onDestroy() {
        destroyed = true;
    }
}
