package util;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Static helpers of the cluster activities.
 */
public final class PluginRegistrar {

    private PluginRegistrar() {
    }

    /** A uniformly random value from min (inclusive) to max (exclusive). */
    public static double randomInRange(double min, double max) {
        return min + ThreadLocalRandom.current().nextDouble() * (max - min);
    }
}
