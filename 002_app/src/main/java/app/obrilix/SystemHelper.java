package app.obrilix;

import android.content.Context;

import app.channel.MethodResult;
import dadb.AdbStream;
import dadb.Dadb;
import telemetry.AdbKeyInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Static helpers and slots shared by the channels. */
public final class SystemHelper {
    /** Base64 of the hidden-string store key, handed to the overlay process (extra "k") and the cluster session. */
    public static volatile String cachedTag;
    /** Replies waiting for onRequestPermissionsResult (codes 5203 storage, 5202 BYD). */
    public static MethodResult pendingStorageResult;
    public static MethodResult pendingBydResult;

    private SystemHelper() {}

    /**
     * The reply of a storage permission request: {granted, alreadyGranted}; alreadyGranted is
     * true when no dialog was needed.
     */
    public static HashMap<String, Object> storagePermissionResult(boolean granted, boolean alreadyGranted) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("granted", granted);
        map.put("alreadyGranted", alreadyGranted);
        return map;
    }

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

    /**
     * Runs {@code cmd} as the shell user through adbd at host:port (the device's own adbd is
     * 127.0.0.1:5555), signing in with the app's adb key. The reply is {ok:true, error:"",
     * shellOutput} with stdout and stderr as the shell wrote them, whatever the command's exit
     * status, or {ok:false, error} when adbd can't be reached or refuses the key.
     */
    public static HashMap<String, Object> runAdbShell(Context context, String host, int port, String cmd) {
        try (Dadb adb = Dadb.create(host, port, AdbKeyInfo.get(context));
             AdbStream shell = adb.open("shell:" + cmd)) {
            HashMap<String, Object> result = AppHelper.okResult();
            result.put("shellOutput", shell.getSource().readUtf8());
            return result;
        } catch (Exception e) {
            return AppHelper.errorResult(e.toString());
        }
    }

    /** Snapshot key of a tyre area (1 LF, 2 RF, 3 LB, 4 RB, as the car adapter numbers them); null for any other. */
    public static String tyreAreaCode(int area) {
        switch (area) {
            case 1: return "tyrePressureLF";
            case 2: return "tyrePressureRF";
            case 3: return "tyrePressureLB";
            case 4: return "tyrePressureRB";
            default: return null;
        }
    }

    /** A tyre pressure (kPa) as the UI shows it; null when there is no reading. */
    public static String formatTyrePressure(int value) {
        return value > 0 ? String.valueOf(value) : null;
    }
}
