package app.obrilix;

import android.content.Context;
import android.os.Handler;

import io.flutter.plugin.common.MethodChannel;
import app.cluster.BooleanResultTask;
import app.vision.AdbInteractiveShell;
import app.vision.Logger;

/**
 * The shell that carries touch input to virtual displays: an interactive adb shell (opened on first
 * use, under bootLock) in which each touch runs as an {@code input -d <displayId> ...} line with
 * the shell user's right to inject input. As a task it writes one line and answers whether it went
 * out, on handler.
 */
public final class TouchBridgeHelper implements Runnable {
    public static final Object bootLock = new Object();
    public static final Object stateLock = new Object();
    public static AdbInteractiveShell activeSession;
    /** Null until the shell was tried; then whether it could be opened. */
    public static Boolean helperAvailable;
    /** adbd's port on this device (loopback). */
    public static int adbPort = 5555;

    public final Context context;
    public final String line;
    public final Handler handler;
    public final MethodChannel.Result result;

    public TouchBridgeHelper(Context context, String line, Handler handler, MethodChannel.Result result) {
        this.context = context;
        this.line = line;
        this.handler = handler;
        this.result = result;
    }

    @Override
    public void run() {
        handler.post(new BooleanResultTask(result, send(context, line), 0));
    }

    /** Writes line to the shell; false when adbd can't be reached (the shell is dropped then). */
    public static boolean send(Context context, String line) {
        synchronized (bootLock) {
            try {
                if (activeSession == null) {
                    activeSession = new AdbInteractiveShell(context, "127.0.0.1", adbPort);
                    helperAvailable = Boolean.TRUE;
                }
                activeSession.write(line);
                return true;
            } catch (Exception e) {
                Logger.warn("TalbevoShellTouch", "touch shell failed: " + e.getMessage());
                if (activeSession != null) {
                    try { activeSession.close(); } catch (Exception ignored) { }
                }
                activeSession = null;
                helperAvailable = Boolean.FALSE;
                return false;
            }
        }
    }
}
