package app.vision;

import android.content.Context;

/** Hidden strings of the HAL and phone bridges (names, actions); see EncryptedStrings: no data, no decoder. */
public final class HalStringStore {
    public static byte[] payload;
    public static String[] strings;

    /** Main process: the key came with the asset header that MainActivity parsed. */
    public static void init(Context context) {
        load(context);
        try {
            decrypt(EncryptedStrings.key);
        } catch (RuntimeException e) {
            Logger2.warn("HalStringStore", "locked: " + e.getMessage());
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
}
