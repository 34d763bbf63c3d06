package talbevo.cluster;

import android.app.ActivityThread;
import android.content.Context;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process context, inbound frames, the hidden string store and the reflection backend's bodywork.*
 * calls. The store holds no data and has no decoder here: every lookup throws, so the reflection
 * backend stops at its first device class name and reports that.
 */
public final class BodyworkRpc {
    // True while the bodywork power level is 0.
    public static volatile boolean powerLevelZero;
    // Run when the power level leaves 0 (re-primes the snapshots).
    public static volatile Runnable powerOnTask;
    public static volatile byte[] aesKey;

    private BodyworkRpc() {}

    /** A Context for a process that has no application: the ActivityThread's system context. */
    public static AesStrings createSystemContext() {
        ActivityThread thread = ActivityThread.currentActivityThread();
        if (thread == null) thread = ActivityThread.systemMain();
        return new AesStrings(thread.getSystemContext());
    }

    /** Reads one frame: a 4-byte big-endian length, then that many bytes of UTF-8 JSON. */
    public static JSONObject readJsonMessage(DataInputStream in) throws IOException {
        byte[] body = new byte[in.readInt()];
        in.readFully(body);
        try {
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("bad frame: " + e.getMessage(), e);
        }
    }

    /** Installs the key the client's handshake sends; false unless it is an AES key length. */
    public static boolean setAesKey(byte[] seed) {
        if (seed == null || (seed.length != 16 && seed.length != 24 && seed.length != 32)) return false;
        aesKey = seed.clone();
        return true;
    }

    /** The hidden string store: it holds no data, so every lookup fails. */
    public static String decodeString(int index) {
        throw new IllegalStateException(aesKey == null
                ? "string store: no key"
                : "string store holds no data (index " + index + ")");
    }

    public static JSONObject error(String key, String message) {
        JSONObject o = new JSONObject();
        try {
            o.put("error", key);
            o.put("message", message);
        } catch (JSONException e) {
            DaemonLog.warn("HalBodyworkRpc", "error construction failed for: " + key);
        }
        return o;
    }

    /** bodywork.* on the BYD bodywork device; failures come back as {error, message}. */
    public static Object handleRpc(Context context, String method, JSONObject args) {
        JSONObject params = args != null ? args : new JSONObject();
        try {
            Class<?> cls = Class.forName(decodeString(8));
            Object device = cls.getMethod("getInstance", Context.class).invoke(null, AesStrings.create(context));
            JSONObject out = new JSONObject();
            switch (method) {
                case "probe":
                    out.put("bodyworkApiAvailable", true);
                    out.put("getPowerLevel", String.valueOf(cls.getMethod("getPowerLevel").invoke(device)));
                    return out;
                case "getDoorState":
                    return out.put("state", cls.getMethod(method, int.class).invoke(device, params.getInt("area")));
                case "getWindowOpenPercent":
                    return out.put("percent", cls.getMethod(method, int.class).invoke(device, params.getInt("area")));
                case "getMoonRoofConfig":
                    return out.put("config", cls.getMethod(method).invoke(device));
                case "dumpDeviceMethods": {
                    JSONArray names = new JSONArray();
                    for (Method m : cls.getMethods()) names.put(m.getName());
                    return out.put("methods", names);
                }
                default:
                    return error("not_available", "bodywork " + method + " not available on this backend");
            }
        } catch (Throwable t) {
            DaemonLog.warnWithError("HalBodyworkRpc", "bodywork." + method, t);
            return ErrorFormatter.formatError(t, new StringBuilder(), ": ", "invoke_failed");
        }
    }
}
