package com.aldalin.talbevo.hal;

import android.os.Looper;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import talbevo.cluster.BodyworkRpc;

/** Test helper: the daemon, started once as on the car (own main looper, own thread), and a client on 127.0.0.1. */
final class DaemonClient implements Closeable {
    static int port;

    static synchronized int daemonPort() throws Exception {
        if (port == 0) {
            try (ServerSocket probe = new ServerSocket(0)) { port = probe.getLocalPort(); }
            Field mainLooper = Looper.class.getDeclaredField("sMainLooper");
            mainLooper.setAccessible(true);
            Looper robolectricMain = Looper.getMainLooper();
            mainLooper.set(null, null);
            String[] args = {String.valueOf(port)};
            new Thread(() -> HalApiServiceMain.main(args), "main").start();
            for (int i = 0; i < 100; i++) {
                try (Socket s = new Socket("127.0.0.1", port)) { break; } catch (IOException e) { Thread.sleep(50); }
            }
            // The daemon's main handler is bound by now: hand Robolectric back its own main looper.
            mainLooper.set(null, robolectricMain);
        }
        return port;
    }

    final Socket socket;
    final DataInputStream in;
    final DataOutputStream out;
    final List<JSONObject> events = new ArrayList<>();
    int nextId;

    DaemonClient() throws Exception {
        this(daemonPort());
    }

    DaemonClient(int port) throws IOException {
        socket = new Socket("127.0.0.1", port);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
    }

    void send(String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        out.writeInt(body.length);
        out.write(body);
        out.flush();
    }

    /** Sends a call and returns its result or error frame; events read meanwhile go to {@link #events}. */
    JSONObject call(String device, String method, String args) throws Exception {
        String id = String.valueOf(++nextId);
        send("{\"type\":\"call\",\"id\":\"" + id + "\",\"device\":\"" + device + "\",\"method\":\"" + method + "\""
                + (args != null ? ",\"args\":" + args : "") + "}");
        socket.setSoTimeout(5000);
        while (true) {
            JSONObject frame = BodyworkRpc.readJsonMessage(in);
            if ("event".equals(frame.getString("type"))) events.add(frame);
            else if (id.equals(frame.optString("id"))) return frame;
        }
    }

    /** Events that arrive within the given time, after those already read. */
    List<JSONObject> drainEvents(int millis) throws IOException {
        socket.setSoTimeout(millis);
        try {
            while (true) events.add(BodyworkRpc.readJsonMessage(in));
        } catch (SocketTimeoutException done) {
            List<JSONObject> all = new ArrayList<>(events);
            events.clear();
            return all;
        }
    }

    @Override public void close() throws IOException {
        socket.close();
    }
}
