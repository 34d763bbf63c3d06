package app.cluster;

import io.flutter.plugin.common.MethodChannel;
import app.cluster.session.ClusterSession;
import app.vision.Logger;

import android.os.Handler;

import java.io.IOException;

/** setOverscanRect: opcode 9 with left, top, right, bottom (null sent as 0); posts the server's boolean. */
public final class ClusterMoveTask implements Runnable {
    public final Integer left;
    public final Integer top;
    public final Integer right;
    public final Integer bottom;
    public final Handler handler;
    public final MethodChannel.Result callback;

    public ClusterMoveTask(Integer left, Integer top, Integer right, Integer bottom, Handler handler,
                           MethodChannel.Result callback) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public final void run() {
        boolean ok = false;
        ClusterSession session = ClusterJarBridge.acquireSession();
        if (session != null) {
            try {
                synchronized (session.ioLock) {
                    session.beginRequest();
                    session.writeOpcode((byte) 9);
                    session.output.writeShort(left != null ? left : 0);
                    session.output.writeShort(top != null ? top : 0);
                    session.output.writeShort(right != null ? right : 0);
                    session.output.writeShort(bottom != null ? bottom : 0);
                    session.output.flush();
                    ok = session.readStatus();
                }
            } catch (IOException e) {
                Logger.warn("TalbevoClusterBridge", "setOverscanRect failed", e);
            }
        }
        handler.post(new BooleanResultTask(callback, ok, 9));
    }
}
