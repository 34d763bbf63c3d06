package app.vision;

import android.content.Context;

import dadb.AdbStream;
import dadb.Dadb;
import telemetry.AdbKeyInfo;

import java.io.IOException;

/**
 * An interactive adb shell held open on adbd at host:port with the app's adb key. Lines written
 * to it run as the shell user, and what they start lives until the shell is closed.
 */
public final class AdbInteractiveShell implements AutoCloseable {
    public final Dadb adb;
    public final AdbStream stream;

    public AdbInteractiveShell(Context context, String host, int port) throws Exception {
        adb = Dadb.create(host, port, AdbKeyInfo.get(context));
        try {
            stream = adb.open("shell:");
        } catch (Exception e) {
            adb.close();
            throw e;
        }
    }

    public void write(String line) throws IOException {
        stream.getSink().writeUtf8(line + "\n").flush();
    }

    @Override
    public void close() throws Exception {
        try {
            stream.close();
        } finally {
            adb.close();
        }
    }
}
