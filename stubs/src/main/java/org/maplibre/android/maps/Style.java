// Stand-in for MapLibre's Style: the sources, layers and images of a loaded map style, kept in memory.
package org.maplibre.android.maps;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.sources.Source;

/** Holds only what the app adds: the style's own sources and layers come from its URI, which is not fetched here. */
public final class Style {

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    public static final class Builder {

        private String uri;

        public Builder fromUri(String uri) {
            this.uri = uri;
            return this;
        }

        public String getUri() {
            return uri;
        }
    }

    private final String uri;
    private final Map<String, Source> sources = new LinkedHashMap<>();
    private final Map<String, Layer> layers = new LinkedHashMap<>();
    private final Map<String, Bitmap> images = new LinkedHashMap<>();
    boolean fullyLoaded;

    Style(String uri) {
        this.uri = uri;
    }

    public void addSource(Source source) {
        sources.put(source.getId(), source);
    }

    /** Layers draw in the order they were added, the last on top. */
    public void addLayer(Layer layer) {
        layers.put(layer.getId(), layer);
    }

    public Layer getLayer(String id) {
        return layers.get(id);
    }

    public boolean removeLayer(String id) {
        return layers.remove(id) != null;
    }

    public void addImage(String name, Bitmap image, boolean sdf) {
        images.put(name, image);
    }
}
