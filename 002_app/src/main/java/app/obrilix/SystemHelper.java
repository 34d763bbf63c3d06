package app.obrilix;

import app.channel.MethodResult;

import java.util.ArrayList;
import java.util.List;

/** Static helpers and slots shared by the channels. */
public final class SystemHelper {
    /** Base64 of the hidden-string store key, handed to the overlay process (extra "k") and the cluster session. */
    public static volatile String cachedTag;
    /** Replies waiting for onRequestPermissionsResult (codes 5203 storage, 5202 BYD). */
    public static MethodResult pendingStorageResult;
    public static MethodResult pendingBydResult;

    private SystemHelper() {}

    /** The list's items as strings (nulls dropped); anything that is not a list gives an empty list. */
    public static List<String> toStringList(Object value) {
        ArrayList<String> out = new ArrayList<>();
        if (value instanceof List) {
            for (Object o : (List<?>) value) if (o != null) out.add(o.toString());
        }
        return out;
    }

    public static String toSafeString(Object value) {
        return value == null ? "" : value.toString();
    }
}
