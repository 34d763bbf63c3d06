/*
 * Sends one moveToDisplay request (display id, position and component) over the shared cluster
 * session on a worker thread. It posts the boolean outcome back to handler as a BooleanResultTask
 * with kind 3.
 */
package app.cluster;

import android.os.Handler;

import java.io.IOException;

import io.flutter.plugin.common.MethodChannel;
import app.vision.Logger;
import app.cluster.session.ClusterSession;

public final class MoveToDisplayTask implements Runnable {
    public final String component;
    public final int displayId;
    public final Integer posX;
    public final Integer posY;
    public final Handler handler;
    public final MethodChannel.Result callback;

    public MoveToDisplayTask(String component, int displayId, Integer posX, Integer posY, Handler handler,
                             MethodChannel.Result callback) {
        this.component = component;
        this.displayId = displayId;
        this.posX = posX;
        this.posY = posY;
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public final void run() {
        boolean ok = false;
        ClusterSession session = ClusterJarBridge.acquireSession();
        if (session != null) {
            try {
                // Null positions are sent as 0. A null session or an IOException leaves ok false,
                // and the false reply is still posted.
                int x = posX != null ? posX : 0;
                int y = posY != null ? posY : 0;
                ok = session.moveToDisplay(displayId, x, y, component);
            } catch (IOException e) {
                Logger.warn("TalbevoClusterBridge", "moveToDisplay failed", e);
            }
        }
        handler.post(new BooleanResultTask(callback, ok, 3));
    }
}
