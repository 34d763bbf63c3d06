package app.vision;

import android.content.Context;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hidden strings of the HAL and phone bridges (names, actions); see EncryptedStrings: no data, no decoder.
 * Also reads the HAL daemon's frames.
 */
public final class HalStringStore {
    public static byte[] payload;
    public static String[] strings;

    /** Main process: the key came with the asset header that MainActivity parsed. */
    public static void init(Context context) {
        load(context);
        try {
            decrypt(EncryptedStrings.key);
        } catch (RuntimeException e) {
            Logger.warn("HalStringStore", "locked: " + e.getMessage());
        }
    }

    public static void load(Context context) {
        payload = EncryptedStrings.payloadOf(context);
    }

    public static void decrypt(byte[] key) {
        strings = EncryptedStrings.decrypt(payload, key);
    }

    public static String get(int index) {
        return EncryptedStrings.lookup(strings, index);
    }

    /** One frame of the HAL daemon: a 4-byte big-endian length, then that many bytes of UTF-8 JSON. */
    public static JSONObject readJsonPayload(DataInputStream in) throws IOException, JSONException {
        byte[] body = new byte[in.readInt()];
        in.readFully(body);
        return new JSONObject(new String(body, StandardCharsets.UTF_8));
    }
}
