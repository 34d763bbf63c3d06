/*
 * Sends one request carrying a single string to the cluster session on a worker thread, then posts
 * the boolean outcome back through a Handler. moveKind 0 sends opcode 5, used by moveToMain, and
 * any other value sends opcode 2, used by deactivate. Both then wait for a status reply.
 */
package app.cluster;

import io.flutter.plugin.common.MethodChannel;
import app.cluster.session.ClusterSession;
import app.vision.Logger;

import android.os.Handler;

import java.io.IOException;

public final class ClusterMoveRunnable implements Runnable {
    public final int moveKind;
	
    public final String target;
	
    public final Handler handler;
	
    public final MethodChannel.Result result;
	
    /**
     * result is answered only through handler, which ClusterMethodHandler supplies as its main
     * Handler.
     */
    public ClusterMoveRunnable(final String target, final Handler handler, final MethodChannel.Result result, int moveKind) {
        this.moveKind = moveKind;
        this.target = target;
        this.handler = handler;
        this.result = result;
    }
	
    @Override
    public final void run() {
        switch (this.moveKind) {
            case 0: {
                // A null session from acquireSession skips the exchange and reports false.
                ClusterSession conn = ClusterJarBridge.acquireSession();
                boolean success = false;
                if (null != conn) {
                    try {
                        // The lock covers the whole exchange, from beginRequest to readStatus, so
                        // other code locking ioLock cannot interleave its bytes or take this
                        // reply.
                        synchronized(conn.ioLock) {
                            conn.beginRequest();
                            conn.writeOpcode((byte)5);
                            conn.writeString(target);
                            // Flushing before readStatus sends the buffered request; without it,
                            // the read could wait for bytes that were never sent.
                            conn.output.flush();
                            success = conn.readStatus();
                        }
                    } catch (IOException e) {
                        Logger.warn("TalbevoClusterBridge", "moveToMain failed", e);
                        success = false;
                    }
                }

                // The reply is posted on every path, failure included; 11 and 7 are the
                // BooleanResultTask kinds for the two calls.
                handler.post(new BooleanResultTask(result, success, 11));
                break;
            }
            default: {
                ClusterSession conn = ClusterJarBridge.acquireSession();
                boolean success = false;
                if (null != conn) {
                    try {
                        synchronized(conn.ioLock) {
                            conn.beginRequest();
                            // Uses the same framing as moveToMain; only the opcode differs.
                            conn.writeOpcode((byte)2);
                            conn.writeString(target);
                            conn.output.flush();
                            success = conn.readStatus();
                        }
                    } catch (IOException e) {
                        Logger.warn("TalbevoClusterBridge", "deactivate failed", e);
                        success = false;
                    }
                }

                handler.post(new BooleanResultTask(result, success, 7));
            }
        }
        
    }
}
