package app.common;

import app.vision.Logger;

import java.util.Iterator;

/** Small string and failure-log helpers shared by the bridges. */
public final class Strings {
    private Strings() {}

    public static String concat(String a, String b) {
        return a + b;
    }

    /** Logs the prefix followed by the failure's message as a warning under tag. */
    public static void logFailure(Throwable failure, StringBuilder prefix, String tag) {
        prefix.append(failure.getMessage());
        Logger.warn(tag, prefix.toString(), failure);
    }

    /** The error for a sequence that had to be empty: names its first element. */
    public static RuntimeException unexpectedElement(Iterator<?> elements) {
        return new IllegalStateException("unexpected element: " + elements.next());
    }
}
