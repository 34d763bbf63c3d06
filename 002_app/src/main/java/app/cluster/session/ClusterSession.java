package app.cluster.session;

import app.cluster.ClusterJarBridge;
import app.cluster.ClusterStatus;
import app.vision.Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * One connection to the cluster server: a one-byte opcode and its arguments out, the opcode's reply
 * in (the table is in the server's ClusterServer). A request holds ioLock from beginRequest to its
 * reply. While the session is open a heartbeat (opcode 0, no reply) goes out every 5 s, so that the
 * server, which restores the cluster after 15 s without a command, stays up as long as the app.
 */
public final class ClusterSession {
    public final Object ioLock = new Object();
    public final Socket socket;
    public final DataOutputStream output;
    public final DataInputStream input;
    public volatile boolean closed;

    public ClusterSession(String host, int port) throws IOException {
        socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), 400);
            output = new DataOutputStream(socket.getOutputStream());
            input = new DataInputStream(socket.getInputStream());
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        Thread heartbeat = new Thread(this::heartbeat, "TalbevoClusterHeartbeat");
        heartbeat.setDaemon(true);
        heartbeat.start();
    }

    public void beginRequest() throws IOException {
        if (closed) throw new IOException("cluster session closed");
    }

    public void writeOpcode(byte opcode) throws IOException {
        output.writeByte(opcode);
    }

    /** The server reads modified UTF-8 and takes no null: a missing string goes as "", which it refuses. */
    public void writeString(String value) throws IOException {
        output.writeUTF(value != null ? value : "");
    }

    public boolean readStatus() throws IOException {
        try {
            return input.readBoolean();
        } catch (IOException e) {
            disconnect();
            throw e;
        }
    }

    public boolean launchWindow(String target, int insetH, int insetV) throws IOException {
        return window((byte) 3, target, insetH, insetV);
    }

    public boolean moveWindow(String target, int insetH, int insetV) throws IOException {
        return window((byte) 4, target, insetH, insetV);
    }

    private boolean window(byte opcode, String target, int insetH, int insetV) throws IOException {
        synchronized (ioLock) {
            beginRequest();
            writeOpcode(opcode);
            writeString(target);
            output.writeShort(insetH);
            output.writeShort(insetV);
            output.flush();
            return readStatus();
        }
    }

    public boolean moveToDisplay(int displayId, int x, int y, String target) throws IOException {
        synchronized (ioLock) {
            beginRequest();
            writeOpcode((byte) 8);
            output.writeInt(displayId);
            output.writeShort(x);
            output.writeShort(y);
            writeString(target);
            output.flush();
            return readStatus();
        }
    }

    public ClusterStatus getStatus() throws IOException {
        synchronized (ioLock) {
            beginRequest();
            writeOpcode((byte) 7);
            output.flush();
            try {
                return new ClusterStatus(input.readBoolean(), input.readInt(), input.readInt(), input.readInt());
            } catch (IOException e) {
                disconnect();
                throw e;
            }
        }
    }

    /** Closes the connection; the next acquireSession connects anew. */
    public void disconnect() {
        if (closed) return;
        closed = true;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        ClusterJarBridge.emitEvent("disconnected");
    }

    private void heartbeat() {
        while (!closed) {
            try {
                Thread.sleep(5000);
                synchronized (ioLock) {
                    beginRequest();
                    writeOpcode((byte) 0);
                    output.flush();
                }
            } catch (IOException e) {
                Logger.warn("TalbevoClusterBridge", "heartbeat failed", e);
                disconnect();
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
