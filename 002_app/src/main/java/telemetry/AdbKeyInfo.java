package telemetry;

import android.content.Context;

import dadb.AdbKeyPair;

import java.io.File;

/**
 * The app's adb key: an RSA pair generated on first use and kept in the app's files
 * ({@code adbkey}, {@code adbkey.pub}), so that adbd asks the user to accept it only once.
 */
public final class AdbKeyInfo {
    public static AdbKeyPair keyPair;

    public static synchronized AdbKeyPair get(Context context) {
        if (keyPair == null) {
            File privateKey = new File(context.getFilesDir(), "adbkey");
            File publicKey = new File(context.getFilesDir(), "adbkey.pub");
            if (!privateKey.exists() || !publicKey.exists()) {
                AdbKeyPair.generate(privateKey, publicKey);
            }
            keyPair = AdbKeyPair.read(privateKey, publicKey);
        }
        return keyPair;
    }
}
