package app.vision;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

/**
 * The app's hidden-string store: an asset blob of 4-byte magic, 2-byte big-endian version, 16-byte
 * key and an encrypted payload. This build ships the header with an empty payload and no decoder:
 * decrypting leaves an empty table, and every lookup throws, as a locked store does.
 */
public final class EncryptedStrings {
    public static final String ASSET = "encrypted_strings.bin";
    public static final byte[] magic = {'K', 'X', 'S', '1'};
    public static int version;
    public static byte[] key;
    public static byte[] payload;
    public static String[] decoded;
    public static String[] serviceNames;

    /** The whole asset, or an empty array when it can't be read. */
    public static byte[] readBlob(Context context) {
        try (InputStream in = context.getAssets().open(ASSET)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        } catch (Exception e) {
            Logger.warn("KxA1", "blob unreadable", e);
            return new byte[0];
        }
    }

    /** The payload of the asset (after the 22-byte header), or null when the header is wrong. */
    public static byte[] payloadOf(Context context) {
        byte[] blob = readBlob(context);
        if (blob.length < 22 || !Arrays.equals(Arrays.copyOf(blob, 4), magic)) return null;
        return Arrays.copyOfRange(blob, 22, blob.length);
    }

    public static void loadBlob(Context context) {
        payload = payloadOf(context);
    }

    public static void decryptNames(byte[] key) {
        serviceNames = decrypt(payload, key);
        decoded = serviceNames;
    }

    public static String lookupName(int index) {
        return lookup(decoded, index);
    }

    /** No decoder ships: an empty payload gives an empty table, anything else can't be read. */
    static String[] decrypt(byte[] data, byte[] key) {
        if (data == null || key == null) throw new IllegalStateException("store not loaded");
        if (data.length > 0) throw new IllegalStateException("store has no decoder");
        return new String[0];
    }

    static String lookup(String[] table, int index) {
        if (table == null || index < 0 || index >= table.length) {
            throw new IllegalStateException("vault: string " + index + " unavailable");
        }
        return table[index];
    }
}
