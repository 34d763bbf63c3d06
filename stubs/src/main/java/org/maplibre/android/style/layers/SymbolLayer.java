// Stand-in for MapLibre's SymbolLayer: draws icons and labels at the points of a source.
package org.maplibre.android.style.layers;

public class SymbolLayer extends Layer {

    public SymbolLayer(String layerId, String sourceId) {
        super(layerId);
    }
}
