package talbevo.cluster;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public final class ClusterClientReader implements Runnable {

    public final Socket socket;
    public final DataInputStream input;
    public final DataOutputStream output;
    public final Thread thread;
    public final ClusterServer server;

    public ClusterClientReader(final ClusterServer server, final Socket socket) throws IOException {
        this.server = server;
        this.socket = socket;
        this.input = new DataInputStream(socket.getInputStream());
        this.output = new DataOutputStream(socket.getOutputStream());
        this.thread = new Thread(this, "TalbevoClusterTcpClient");
    }

    public void close() {
        try {
            socket.close();
        } catch (final IOException ignored) {
        }
        if (server.connection == this) server.connection = null;
    }

    @Override
    public void run() {
        try {
            while (!this.socket.isClosed()) {
                ClusterServer.handleCommand(server, this.input, this.output);
            }
        } catch (final Throwable t) {
            DaemonLog.warnWithError("TalbevoClusterTcp", "client disconnected", t);
        } finally {
            close();
        }
    }
}
