/*
 * Runs one of three steps of a loopback socket lifecycle held on a shared HalApiClient, chosen by
 * kind. Kind 0 opens the socket, may send a handshake frame, and starts a daemon kind-1 reader
 * thread. It then replays the remembered topics. Kind 1 feeds each incoming JSON frame to
 * client.handleMessage until the link ends, then closes it and asks for a retry. Other kinds
 * arrive as delayed posts from scheduleReconnect and start a fresh kind-0 thread only when the
 * socket is down. Socket and streams are guarded by client.connectionLock and topics by
 * client.subscriptionLock.
 */
package app.vision;

import android.util.Base64;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runnable for the {@link HalApiClient} socket lifecycle, switched on
 * {@link #kind}: 0 connects, 1 runs the reader loop, anything else starts a
 * connect thread if the connection is down.
 */
public final class ConnectionTask implements Runnable {
    private static final String TAG = "TalbevoHalApiClient";

    public final HalApiClient client;
    public final int kind;

    public ConnectionTask(HalApiClient client, int kind) {
        this.client = client;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
    // Connect and send the handshake under the connection lock, then restore subscriptions.
            case 0: {
            synchronized (client.connectionLock) {
                // If stopReconnectLoop or a give-up cleared running while this thread was
                // starting, nothing is opened.
                if (!client.running) return;
                // Drops any earlier socket first, so a reconnect never leaves an old socket open
                // beside the new one.
                client.closeConnection();
                Socket candidate = new Socket();
                try {
                    // The connect times out after 800 ms; a refusal or timeout throws IOException
                    // and takes the retry path below.
                    candidate.connect(new InetSocketAddress("127.0.0.1", client.port), 800);
                    candidate.setTcpNoDelay(true);
                    client.socket = candidate;
                    client.output = new DataOutputStream(candidate.getOutputStream());
                    client.input = new DataInputStream(candidate.getInputStream());
                    // Success resets the backoff to 2000 ms and the attempt count, so the next
                    // outage starts its 12 attempts over.
                    client.retryDelayMs = 2000;
                    client.reconnectAttempts = 0;
                    Logger.info(TAG, "connected to 127.0.0.1:" + client.port);
                    byte[] seed = client.handshakeSeed;
                    DataOutputStream output = client.output;
                    if (seed != null && output != null) {
                        try {
                            JSONObject msg = new JSONObject();
                            msg.put("type", "handshake");
                            msg.put("seed", Base64.encodeToString(seed, Base64.NO_WRAP));
                            byte[] bytes = msg.toString().getBytes(StandardCharsets.UTF_8);
                            // A frame is a 4-byte big-endian length from writeInt followed by the
                            // UTF-8 JSON, so a 40-byte message goes out as 00 00 00 28 and then 40
                            // bytes.
                            output.writeInt(bytes.length);
                            output.write(bytes);
                            output.flush();
                        } catch (IOException | JSONException ex) {
                            // A failed handshake is only logged; the socket stays open and the
                            // reader thread still starts.
                            Logger.warn(TAG, "handshake send failed", ex);
                        }
                    }
                } catch (IOException e) {
                    Logger.warn(TAG, "connect failed", e);
                    client.closeConnection();
                    // scheduleReconnect counts the attempt and posts a delayed kind-2 task;
                    // returning here skips starting a reader for a dead socket.
                    client.scheduleReconnect();
                    return;
                }
                // Started while the lock is still held and after input is assigned, so the reader
                // sees the new stream.
                client.readerThread = new Thread(new ConnectionTask(client, 1), "TalbevoHalApiReader");
                client.readerThread.setDaemon(true);
                client.readerThread.start();
            }

            ArrayList<String> restore;
            synchronized (client.subscriptionLock) {
                // Copied under the lock and sent after it is released, because sendSubscribe
                // reaches sendMessage, which takes connectionLock.
                restore = new ArrayList<>(client.subscribedTopics);
            }
            if (!restore.isEmpty()) client.sendSubscribe(restore);
                return;
            }
    // Reader loop: reads frames until the connection drops.
            case 1: {
            DataInputStream in = client.input;
            // input is null if the connection was closed between the connect and this thread
            // starting.
            if (in == null) return;
            try {
                while (client.running && client.socket != null && !client.socket.isClosed()) {
                    client.handleMessage(HalStringStore.readJsonPayload(in));
                }
            } catch (IOException e) {
                // EOF or a socket closed by closeConnection ends a read with IOException, so it is
                // logged only at debug level.
                Logger.debug(TAG, "reader ended: " + e.getMessage());
            } catch (Throwable t) {
                Logger.warn(TAG, "reader failed", t);
            } finally {
                client.closeConnection();
                // Retries only while running, so stopReconnectLoop does not set off a new connect.
                if (client.running) client.scheduleReconnect();
            }
                return;
            }
    // Reconnect: no-op if already connected.
            default: {
            if (!client.running) return;
            // Skips the connect when the link is already up, so repeated posts do not open
            // duplicate sockets.
            if (!client.isSocketConnected()) {
                Thread connectThread = new Thread(new ConnectionTask(client, 0), "TalbevoHalConn");
                connectThread.setDaemon(true);
                connectThread.start();
            }
                return;
            }
        }
    }
}
