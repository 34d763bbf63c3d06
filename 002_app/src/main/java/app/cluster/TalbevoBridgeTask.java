package app.cluster;

import io.flutter.plugin.common.MethodChannel;
import app.vision.AdbInteractiveShell;
import app.vision.CameraStringStore;
import app.vision.Logger;

import android.content.Context;
import android.os.Handler;

/**
 * kind 0 (prepare) makes sure a session to the cluster server (127.0.0.1:19324) opens: when none does, the
 * server's deploy-and-start command (hidden, CameraStringStore 26) goes to an adb shell on host:port,
 * kept open as ClusterJarBridge.shellSession so the server lives until release, and a session is
 * tried for up to 5 s. Posts whether a session is open; a locked store ("vault") or an adb failure
 * answers false.
 */
public final class TalbevoBridgeTask implements Runnable {
    public final int kind;
    public final Context context;
    public final String host;
    public final int port;
    public final Handler handler;
    public final MethodChannel.Result callback;

    public TalbevoBridgeTask(Context context, String host, int port, Handler handler, MethodChannel.Result callback,
                             int kind) {
        this.kind = kind;
        this.context = context;
        this.host = host;
        this.port = port;
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                boolean ok;
                synchronized (ClusterJarBridge.probeLock) {
                    // The session itself is the check: the server takes one client at a time, and a
                    // probe connection would end the session in use.
                    ok = ClusterJarBridge.acquireSession() != null;
                    String start = null;
                    if (!ok) {
                        try {
                            start = CameraStringStore.get(26);
                        } catch (RuntimeException e) {
                            Logger.warn("TalbevoClusterBridge", "prepare: vault", e);
                        }
                    }
                    if (start != null) {
                        try {
                            AdbInteractiveShell shell = ClusterJarBridge.shellSession;
                            if (shell == null) {
                                ClusterJarBridge.shellSession = shell = new AdbInteractiveShell(context, host, port);
                            }
                            shell.write(start);
                            for (int i = 0; i < 25 && !(ok = ClusterJarBridge.acquireSession() != null); i++) Thread.sleep(200);
                        } catch (Exception e) {
                            Logger.warn("TalbevoClusterBridge", "prepare: adb " + host + ":" + port + " failed", e);
                        }
                    }
                }
                Logger.info("TalbevoClusterBridge", "prepare: session open=" + ok);
                handler.post(new BooleanResultTask(callback, ok, 12));
                return;
            }
        }
    }
}
