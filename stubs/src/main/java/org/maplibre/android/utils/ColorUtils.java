// Stand-in for MapLibre's ColorUtils: colour ints as style strings.
package org.maplibre.android.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

public final class ColorUtils {

    private ColorUtils() {
    }

    /** An ARGB colour int as "rgba(r, g, b, a)", alpha from 0 to 1. */
    public static String colorToRgbaString(int color) {
        BigDecimal alpha = BigDecimal.valueOf(((color >>> 24) & 0xFF) / 255.0).setScale(3, RoundingMode.HALF_UP);
        return String.format(Locale.US, "rgba(%d, %d, %d, %s)", (color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF,
                alpha.stripTrailingZeros().toPlainString());
    }
}
