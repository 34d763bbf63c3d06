package app.vision;

import app.common.Strings;

/** Log-text helpers of the vision pipeline. */
public final class Formatter {
    private Formatter() {}

    /** prefix + value + suffix. */
    public static String join(int value, String prefix, String suffix) {
        return prefix + value + suffix;
    }

    /** A builder holding prefix + value + suffix, for logError. */
    public static StringBuilder joinBuilder(int value, String prefix, String suffix) {
        return new StringBuilder(prefix).append(value).append(suffix);
    }

    public static void logError(Throwable failure, StringBuilder prefix, String tag) {
        Strings.logFailure(failure, prefix, tag);
    }
}
