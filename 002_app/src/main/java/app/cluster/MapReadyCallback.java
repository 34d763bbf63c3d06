package app.cluster;

import com.aldalin.talbevo.TalbevoClusterMapActivity;

import java.util.Map;

import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.OnMapReadyCallback;
import org.maplibre.android.maps.Style;

/**
 * Puts the camera on the default position and loads the style named by the published config
 * ("style"), or an empty one until a config names it. setupStyle runs once it has loaded.
 */
public final class MapReadyCallback implements OnMapReadyCallback {
    public final TalbevoClusterMapActivity activity;

    public MapReadyCallback(TalbevoClusterMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onMapReady(MapLibreMap map) {
        activity.mapLibreMap = map;
        map.moveCamera(CameraUpdateFactory.newCameraPosition(TalbevoClusterMapActivity.defaultCamera));
        Object config = MapStateHolder.styleConfig;
        Object style = config instanceof Map ? ((Map) config).get("style") : null;
        activity.styleUrl = style instanceof String ? (String) style : null;
        map.setStyle(new Style.Builder().fromUri(activity.styleUrl),
                loaded -> TalbevoClusterMapActivity.setupStyle(activity, loaded));
    }
}
