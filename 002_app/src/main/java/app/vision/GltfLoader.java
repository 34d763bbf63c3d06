package app.vision;

import android.content.Context;

/** The camera-name half: hidden strings of the AVM camera classes; see EncryptedStrings: no data, no decoder. */
public final class GltfLoader {
    public static byte[] blob;
    public static String[] strings;

    public static void loadKeyHeader(Context context) {
        blob = EncryptedStrings.payloadOf(context);
    }

    public static void decryptStrings(byte[] key) {
        strings = EncryptedStrings.decrypt(blob, key);
    }

    public static String lookupString(int index) {
        return EncryptedStrings.lookup(strings, index);
    }
}
