/*
 * Runs cluster-bridge and touch-helper jobs on a worker thread: run does blocking session or
 * socket work selected by kind, then posts the outcome through handler as a BooleanResultTask,
 * MapCallbackTask or AcQueryTask carrying the same callback. The session branches get the shared
 * ClusterSession from ClusterJarBridge.acquireSession and treat a null session as failure. The
 * probe branches open a short-lived loopback socket instead. Only the final post touches handler's
 * thread, because connect can wait 400 ms and session reads wait for a reply.
 */
package app.cluster;

import app.obrilix.AcQueryTask;
import app.obrilix.TouchBridgeHelper;
import io.flutter.plugin.common.MethodChannel;
import app.vision.AdbInteractiveShell;
import app.vision.Logger;
import app.cluster.session.ClusterSession;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;

public final class BridgeTask implements Runnable {
    /**
     * This selects the branch in run: 0 builds a status map, 1 sends a one-opcode command, 2 and
     * default probe ports, and 3 resets the touch shell.
     */
    public final int kind;
    public final Handler handler;
    public final MethodChannel.Result callback;

    public BridgeTask(Handler handler, MethodChannel.Result callback, int kind) {
        this.kind = kind;
        this.handler = handler;
        this.callback = callback;
    }

    /**
     * This constructor fixes kind at 3, the shell-reset branch; context is not stored.
     */
    public BridgeTask(Context context, Handler handler,
                      MethodChannel.Result callback) {
        this.kind = 3;
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // With a null session, the map holds only ok=false and is posted with kind 0.
                // Otherwise it is posted with kind 1. An IOException from getStatus leaves
                // ok=false as the only entry, because the throw comes before any field is put.
                HashMap<String, Object> bridgeInfo = new HashMap<>();
                ClusterSession session = ClusterJarBridge.acquireSession();
                if (session == null) {
                    bridgeInfo.put("ok", Boolean.FALSE);
                    handler.post(new MapCallbackTask(callback, bridgeInfo, 0));
                    return;
                }
                try {
                    ClusterStatus status = session.getStatus();
                    bridgeInfo.put("ok", Boolean.TRUE);
                    bridgeInfo.put("isActive", status.isActive);
                    bridgeInfo.put("displayId", status.displayId);
                    bridgeInfo.put("width", status.width);
                    bridgeInfo.put("height", status.height);
                } catch (IOException e) {
                    Logger.warn("TalbevoClusterBridge", "getStatus failed", e);
                    bridgeInfo.put("ok", Boolean.FALSE);
                }
                handler.post(new MapCallbackTask(callback, bridgeInfo, 1));
                return;
            }
            case 1: {
                boolean ok = false;
                ClusterSession session = ClusterJarBridge.acquireSession();
                if (session != null) {
                    try {
                        // Holding session.ioLock keeps this command, its flush and its reply read
                        // from interleaving with another request on the same session.
                        synchronized (session.ioLock) {
                            session.beginRequest();
                            session.writeOpcode((byte) 11);
                            session.output.flush();
                            // A null session or an IOException leaves ok false, and the false
                            // reply is posted in those cases too.
                            ok = session.readStatus();
                        }
                    } catch (IOException e) {
                        Logger.warn("TalbevoClusterBridge", "stopEmbedMirror failed", e);
                    }
                }
                handler.post(new BooleanResultTask(callback, ok, 5));
                return;
            }
            case 2: {
                boolean ok = false;
                // An open session answers true as it is: the server takes one client at a time, and
                // a probe connection would end the session in use. Otherwise a port probe: true only
                // if a connection is accepted within 400 ms. The socket is closed on both paths.
                ClusterSession open = ClusterJarBridge.cachedConnection;
                Socket socket = new Socket();
                try {
                    if (open == null || open.closed) socket.connect(new InetSocketAddress("127.0.0.1", 19324), 400);
                    socket.close();
                    ok = true;
                } catch (IOException ignored) {
                    try {
                        socket.close();
                    } catch (IOException closeFailure) {
                        // probe result is already known; close errors don't matter
                    }
                }
                handler.post(new BooleanResultTask(callback, ok, 8));
                return;
            }
            case 3: {
                // The cached shell and helperAvailable are cleared and the shell is closed inside
                // bootLock. Code that takes the same lock therefore sees either the old session or
                // none, never one mid-close. Close errors are dropped so the log and the reply
                // still follow.
                synchronized (TouchBridgeHelper.bootLock) {
                    AdbInteractiveShell s = TouchBridgeHelper.activeSession;
                    TouchBridgeHelper.activeSession = null;
                    TouchBridgeHelper.helperAvailable = null;
                    if (s != null) {
                        try {
                            s.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
                Logger.info("TalbevoShellTouch", "st1");
                handler.post(new AcQueryTask(callback, 26));
                return;
            }
            default: {
                Object stateLock = TouchBridgeHelper.stateLock;
                boolean keepRunning = false;
                Socket s = new Socket();
                try {
                    // keepRunning becomes true only when the loopback connect succeeds within 400
                    // ms. A refused or timed-out connect leaves it false, and that socket is still
                    // closed.
                    s.connect(new InetSocketAddress("127.0.0.1", 19321), 400);
                    s.close();

                    keepRunning = true;
                } catch (IOException ioe) {
                    try {
                        s.close();
                    } catch (IOException closeLater) {
                        Logger.warn("TalbevoShellTouch", "isHelperListening: probe close failed", closeLater);
                    }
                }
                handler.post(new BooleanResultTask(callback, keepRunning, 18));
                return;
            }
        }
    }
}
