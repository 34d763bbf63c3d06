// Stand-in for MapLibre's CustomLayer: a layer drawn by a native host, which is absent here.
package org.maplibre.android.style.layers;

public class CustomLayer extends Layer {

    public CustomLayer(String id, long host) {
        super(id);
    }
}
