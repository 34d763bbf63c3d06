// Stand-in for MapLibre's LineLayer: draws the lines of a source.
package org.maplibre.android.style.layers;

public class LineLayer extends Layer {

    public LineLayer(String layerId, String sourceId) {
        super(layerId);
    }
}
