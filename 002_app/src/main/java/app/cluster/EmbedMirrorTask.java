package app.cluster;

import io.flutter.plugin.common.MethodChannel;
import app.cluster.session.ClusterSession;
import app.vision.Logger;

import android.os.Handler;

import java.io.IOException;

/**
 * startEmbedMirror: opcode 10 with the layer stack to mirror, its source size, the ARGB background and
 * the top, bottom, left, right margins in permille (null sent as 0); posts the server's boolean.
 */
public final class EmbedMirrorTask implements Runnable {
    public final Integer layerStack;
    public final Integer srcW;
    public final Integer srcH;
    public final Number bgColor;
    public final Integer top;
    public final Integer bottom;
    public final Integer left;
    public final Integer right;
    public final Handler handler;
    public final MethodChannel.Result callback;

    public EmbedMirrorTask(Integer layerStack, Integer srcW, Integer srcH, Number bgColor, Integer top,
                           Integer bottom, Integer left, Integer right, Handler handler, MethodChannel.Result callback) {
        this.layerStack = layerStack;
        this.srcW = srcW;
        this.srcH = srcH;
        this.bgColor = bgColor;
        this.top = top;
        this.bottom = bottom;
        this.left = left;
        this.right = right;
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
                    session.writeOpcode((byte) 10);
                    session.output.writeInt(layerStack != null ? layerStack : 0);
                    session.output.writeInt(srcW != null ? srcW : 0);
                    session.output.writeInt(srcH != null ? srcH : 0);
                    session.output.writeInt(bgColor != null ? bgColor.intValue() : 0);
                    session.output.writeShort(top != null ? top : 0);
                    session.output.writeShort(bottom != null ? bottom : 0);
                    session.output.writeShort(left != null ? left : 0);
                    session.output.writeShort(right != null ? right : 0);
                    session.output.flush();
                    ok = session.readStatus();
                }
            } catch (IOException e) {
                Logger.warn("TalbevoClusterBridge", "startEmbedMirror failed", e);
            }
        }
        handler.post(new BooleanResultTask(callback, ok, 10));
    }
}
