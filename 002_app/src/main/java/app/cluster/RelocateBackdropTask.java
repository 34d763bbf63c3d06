package app.cluster;

import io.flutter.plugin.common.MethodChannel;
import app.cluster.session.ClusterSession;
import app.vision.Logger;

import android.os.Handler;

import java.io.IOException;

/**
 * startRelocateBackdrop: opcode 12 with the backdrop's left, top, right, bottom (null sent as 0) and
 * its ARGB colour; posts the server's boolean.
 */
public final class RelocateBackdropTask implements Runnable {
    public final Integer left;
    public final Integer top;
    public final Integer right;
    public final Integer bottom;
    public final Number bgColor;
    public final Handler handler;
    public final MethodChannel.Result callback;

    public RelocateBackdropTask(Integer left, Integer top, Integer right, Integer bottom, Number bgColor,
                                Handler handler, MethodChannel.Result callback) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.bgColor = bgColor;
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
                    session.writeOpcode((byte) 12);
                    session.output.writeShort(left != null ? left : 0);
                    session.output.writeShort(top != null ? top : 0);
                    session.output.writeShort(right != null ? right : 0);
                    session.output.writeShort(bottom != null ? bottom : 0);
                    // Dart sends a colour above 0x7fffffff as a Long: intValue keeps its 32 bits.
                    session.output.writeInt(bgColor != null ? bgColor.intValue() : 0);
                    session.output.flush();
                    ok = session.readStatus();
                }
            } catch (IOException e) {
                Logger.warn("TalbevoClusterBridge", "startRelocateBackdrop failed", e);
            }
        }
        handler.post(new BooleanResultTask(callback, ok, 6));
    }
}
