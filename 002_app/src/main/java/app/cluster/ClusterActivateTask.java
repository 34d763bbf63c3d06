package app.cluster;

import io.flutter.plugin.common.MethodChannel;
import app.cluster.session.ClusterSession;
import app.vision.Logger;

import android.os.Handler;

import com.aldalin.talbevo.services.TalbevoBottomBarOverlayService;

import java.io.IOException;

/**
 * kind 0 activates the cluster (opcode 1 with screenSizeCmd) and posts the server's boolean through
 * handler; false without a session or on IOException. kind 1 (main thread) sets the overlay bar's
 * touchable strip to value px and hands on to callback (the reply).
 */
public final class ClusterActivateTask implements Runnable {
    public final int kind;
    public final Object target;
    public final int value;
    public final Object callback;

    public ClusterActivateTask(Handler handler, MethodChannel.Result result, int screenSizeCmd) {
        this(handler, screenSizeCmd, result, 0);
    }

    public ClusterActivateTask(Object target, int value, Object callback, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                boolean ok = false;
                ClusterSession session = ClusterJarBridge.acquireSession();
                if (session != null) {
                    try {
                        synchronized (session.ioLock) {
                            session.beginRequest();
                            session.writeOpcode((byte) 1);
                            session.output.writeInt(value);
                            session.output.flush();
                            ok = session.readStatus();
                        }
                    } catch (IOException e) {
                        Logger.warn("TalbevoClusterBridge", "activate failed", e);
                    }
                }
                ((Handler) target).post(new BooleanResultTask((MethodChannel.Result) callback, ok, 1));
                return;
            }
            case 1:
                resizeOverlayBar((TalbevoBottomBarOverlayService) target, value, (Runnable) callback);
                return;
        }
    }

    /** setOverlayBarHeight: the bar strip becomes heightPx tall (the window stays full-screen). */
    public static void resizeOverlayBar(TalbevoBottomBarOverlayService service, int heightPx, Runnable reply) {
        service.barStripPx = heightPx;
        service.refreshOverlayBar();
        reply.run();
    }
}
