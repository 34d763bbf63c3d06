// Stand-in for MapLibre's PropertyFactory: the property values the app sets by name.
package org.maplibre.android.style.layers;

public final class PropertyFactory {

    private PropertyFactory() {
    }

    /** "visible" or "none". */
    public static PropertyValue<String> visibility(String value) {
        return new LayoutPropertyValue<>("visibility", value);
    }
}
