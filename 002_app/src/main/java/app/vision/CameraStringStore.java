package app.vision;

/** The shell-command half: hidden command templates; nothing keys it in this build, so get() throws ("vault"). */
public final class CameraStringStore {
    public static String[] strings;

    public static String get(int index) {
        return EncryptedStrings.lookup(strings, index);
    }
}
