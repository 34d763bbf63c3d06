package talbevo.cluster;

import org.json.JSONObject;

public abstract class ErrorFormatter {
    /** Appends "<class name><separator><message>" to sb and wraps the text under the given key. */
    public static JSONObject formatError(Throwable t, StringBuilder sb, String separator,
                                  String key) {
        sb.append(t.getClass().getName());
        sb.append(separator);
        sb.append(t.getMessage());
        return BodyworkRpc.error(key, sb.toString());
    }
}
