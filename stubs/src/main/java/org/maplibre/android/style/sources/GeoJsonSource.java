// Stand-in for MapLibre's GeoJsonSource: holds the GeoJSON features last set on it.
package org.maplibre.android.style.sources;

import java.util.ArrayList;
import java.util.List;

import org.maplibre.android.style.expressions.Expression;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;

public class GeoJsonSource extends Source {

    private FeatureCollection data = FeatureCollection.fromFeatures(new ArrayList<>());

    public GeoJsonSource(String id) {
        super(id);
    }

    public void setGeoJson(FeatureCollection features) {
        data = features;
    }

    public void setGeoJson(Feature feature) {
        data = FeatureCollection.fromFeature(feature);
    }

    /** The features held; no filter is applied (the app passes none). */
    public List<Feature> querySourceFeatures(Expression filter) {
        List<Feature> features = data.features();
        return features == null ? new ArrayList<>() : features;
    }
}
