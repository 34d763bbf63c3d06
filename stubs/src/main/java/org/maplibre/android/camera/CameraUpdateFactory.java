// Stand-in for MapLibre's CameraUpdateFactory: camera updates for MapLibreMap.moveCamera.
package org.maplibre.android.camera;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return map -> position;
    }
}
