package app.obrilix;

import android.content.Context;

import dadb.AdbStream;
import dadb.Dadb;
import telemetry.AdbKeyInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

/** Static helpers and slots shared by the channels. */
public final class SystemHelper {
    /** Base64 of the hidden-string store key, handed to the overlay process (extra "k") and the cluster session. */
    public static volatile String cachedTag;
    /** Replies waiting for onRequestPermissionsResult (codes 5203 storage, 5202 BYD). */
    public static MethodChannel.Result pendingStorageResult;
    public static MethodChannel.Result pendingBydResult;

    /** Gearbox getters the telemetry snapshot reads by name (the first) and keys its value by. */
    public static final String[] gearboxMethodNames = {"getGearboxAutoModeType"};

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

    /** Telemetry key of a wheel (1 front left, 2 front right, 3 rear left, 4 rear right); null for any other. */
    public static String tyreAreaCode(int area) {
        switch (area) {
            case 1: return "tyrePressureLF";
            case 2: return "tyrePressureRF";
            case 3: return "tyrePressureLR";
            case 4: return "tyrePressureRR";
            default: return null;
        }
    }

    /** A tyre pressure (kPa) as shown; null when there is no reading (0 or less). */
    public static String formatTyrePressure(int kPa) {
        return kPa > 0 ? String.valueOf(kPa) : null;
    }

    /**
     * The platform tyre device's pressure of one wheel, formatted; "--" for the invalid marker, a value out of
     * [min, max], no reading, or a failed call.
     */
    public static String readTyrePressure(java.lang.reflect.Method getPressure, Object device, int area,
                                          int invalid, int min, int max) {
        try {
            int v = ((Number) getPressure.invoke(device, area)).intValue();
            String s = v == invalid || v < min || v > max ? null : formatTyrePressure(v);
            return s != null ? s : "--";
        } catch (Throwable t) {
            return "--";
        }
    }

    /** A PM2.5 level as the UI has them: 0 to 6. */
    public static int clampLevel(int level) {
        return Math.max(0, Math.min(6, level));
    }

    /** A PM2.5 value as the three-digit display shows it: 0 to 999. */
    public static int clampDisplayValue(int value) {
        return Math.max(0, Math.min(999, value));
    }

    /** The list's items as strings (nulls dropped); anything that is not a list gives an empty list. */
    public static List<String> toStringList(Object value) {
        ArrayList<String> out = new ArrayList<>();
        if (value instanceof List) {
            for (Object o : (List<?>) value) if (o != null) out.add(o.toString());
        }
        return out;
    }

    /** The talbevo_sound channels acquireSound bound, one per engine of this process. */
    public static final java.util.concurrent.CopyOnWriteArrayList<MethodChannel> soundChannels =
            new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * Binds talbevo_sound on the engine: playClick plays the system key click, which an engine
     * without an activity (the overlay bar's) has no platform plugin to play.
     */
    public static void acquireSound(FlutterEngine engine, Context context) {
        final android.media.AudioManager audio =
                (android.media.AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        MethodChannel channel = new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "talbevo_sound");
        channel.setMethodCallHandler((call, result) -> {
            if (!"playClick".equals(call.method)) { result.notImplemented(); return; }
            if (audio != null) audio.playSoundEffect(android.media.AudioManager.FX_KEY_CLICK);
            result.success(audio != null);
        });
        soundChannels.add(channel);
    }

    /** Unbinds what acquireSound bound, when its engine goes. */
    public static void releaseSound() {
        for (MethodChannel channel : soundChannels) channel.setMethodCallHandler(null);
        soundChannels.clear();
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

    /** A value of a HAL result as the channel sends it: JSON objects and arrays as maps and lists, JSON null as null. */
    public static Object toResultValue(Object value) {
        if (value == null || value == org.json.JSONObject.NULL) return null;
        if (value instanceof org.json.JSONArray) {
            org.json.JSONArray array = (org.json.JSONArray) value;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(toResultValue(array.opt(i)));
            return list;
        }
        if (value instanceof org.json.JSONObject) {
            org.json.JSONObject object = (org.json.JSONObject) value;
            HashMap<String, Object> map = new HashMap<>();
            for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toResultValue(object.opt(key)));
            }
            return map;
        }
        return value;
    }
}
