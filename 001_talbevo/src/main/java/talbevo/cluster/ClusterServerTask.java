/*
 * Runs one of two loops, picked by mode, sharing the server's connection and lastHeartbeat fields.
 * Mode 0 accepts loopback clients, each replacing the previous reader and resetting the heartbeat;
 * other modes poll that heartbeat, then restore the server and exit once it goes stale.
 */
package talbevo.cluster;

import android.os.SystemClock;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class ClusterServerTask implements Runnable {

    public final int mode;
    public final ClusterServer server;

    public ClusterServerTask(final ClusterServer server, int mode) {
        this.mode = mode;
        this.server = server;
    }

    // Mode 0 runs the local server; any other mode watches the client heartbeat.
    @Override
    public void run() {
        switch (this.mode) {
            case 0 -> {
                try (ServerSocket socket = new ServerSocket()) {
                    socket.setReuseAddress(true);
                    socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), server.port), 0);
                    DaemonLog.info("TalbevoClusterTcp", "listening on 127.0.0.1:" + server.port);
                    while (true) {
                        Socket client = socket.accept();
                        DaemonLog.info("TalbevoClusterTcp", "client connected");
                        ClusterClientReader dispatcher = new ClusterClientReader(server, client);
                        // Closing the old reader before installing the new one means only the
                        // newest client is served.
                        ClusterClientReader previous = server.connection;
                        if (previous != null) {
                            previous.close();
                        }
                        server.connection = dispatcher;
                        // Resetting here gives a freshly connected client a full 15 seconds before
                        // the watchdog fires.
                        server.lastHeartbeat = SystemClock.elapsedRealtime();
                        dispatcher.thread.start();
                    }
                } catch (Throwable e) {
                    DaemonLog.error("TalbevoClusterTcp", "server failed", e);
                    System.exit(2);
                    return;
                }
            }
            default -> {
                while (true) {
                    SystemClock.sleep(1000L);
                    // Checked once a second: with lastHeartbeat at 100000 ms, a clock of 115000
                    // still passes, while 116000 triggers the restore.
                    if (SystemClock.elapsedRealtime() - server.lastHeartbeat <= 15000L) {
                        continue;
                    }
                    DaemonLog.warn("TalbevoClusterTcp", "heartbeat timeout, restoring cluster");
                    server.restore(null);
                    System.exit(0);
                }
            }
        }
    }

}
