// Stand-in for MapLibre's OnMapReadyCallback: told when a MapView's map can be used.
package org.maplibre.android.maps;

public interface OnMapReadyCallback {

    void onMapReady(MapLibreMap map);
}
