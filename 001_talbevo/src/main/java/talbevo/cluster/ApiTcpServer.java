package talbevo.cluster;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicBoolean;

/** Localhost TCP server that hands each accepted client to its own reader thread. */
public final class ApiTcpServer {

    // Handler on the main looper.
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public final int port;
    public final HalDeviceRegistry service;
    public final HalEventDispatcher sink;
    public final AtomicBoolean ready;
    public final SeedHandler seedHandler;

    public volatile boolean running;
    // The server socket, kept so stop() can close it and wake a blocked accept.
    public volatile ServerSocket serverSocket;

    public ApiTcpServer(int port, HalDeviceRegistry service, HalEventDispatcher sink,
                        AtomicBoolean ready, SeedHandler seedHandler) {
        this.port = port;
        this.service = service;
        this.sink = sink;
        this.ready = ready;
        this.seedHandler = seedHandler;
    }

    // Cached ping reply, computed on first use.
    public static volatile String cachedPong;

    /** Ping reply {@code pong:<hash>}, the MD5 of the running jar, or {@code pong:unavailable}. */
    public static String getPong() {
        // The volatile is read once into a local. Two threads that both see null each hash the jar
        // and write the same string, so the race only costs repeated work.
        String c = cachedPong;
        if (c == null) {
            String hash = "unavailable";
            try {
                // Hash the first class-path entry that is a file, trying the system property before the environment.
                String[] candidates = {System.getProperty("java.class.path", ""),
                        System.getenv("CLASSPATH") != null ? System.getenv("CLASSPATH") : ""};
                for (String cp : candidates) {
                    if (cp.isEmpty()) continue;
                    // Only the first class-path entry is tried. The split limit of 2 leaves the
                    // rest of the path joined, since it is never used. An entry that is not a
                    // regular file falls through to the next candidate.
                    File own = new File(cp.split(File.pathSeparator, 2)[0]);
                    if (own.isFile()) {
                        MessageDigest md = MessageDigest.getInstance("MD5");
                        try (InputStream is = new FileInputStream(own)) {
                            byte[] buf = new byte[8192];
                            int n;
                            while ((n = is.read(buf)) != -1) md.update(buf, 0, n);
                        }
                        StringBuilder sb = new StringBuilder(32);
                        // Each digest byte becomes two lowercase hex digits, so MD5's 16 bytes
                        // give 32 characters, matching the builder's capacity.
                        for (byte b : md.digest()) sb.append(String.format("%02x", b));
                        hash = sb.toString();
                        break;
                    }
                }
            } catch (Throwable e) {
                // Any failure, such as a read error or a missing MD5 provider, still caches
                // "pong:unavailable", so the hash is never retried.
                DaemonLog.warnWithError("HalApiTcpServer", "own-jar md5 failed", e);
            }
            c = "pong:" + hash;
            cachedPong = c;
        }
        return c;
    }

    // Binds to loopback only and accepts clients until stop() clears running and closes the socket.
    public void acceptLoop() {
        ServerSocket server;
        try {
            server = serverSocket = new ServerSocket();
            // Address reuse only takes effect if set before bind. It lets a restart rebind the
            // port while old connections are still closing.
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        } catch (IOException bindErr) {
            String message = "bind 127.0.0.1:" + port + " failed";
            Log.e("HalApiTcpServer", message, bindErr);
            DaemonLog.writeLog("E", "HalApiTcpServer", message, bindErr);
            // Clearing running on bind failure lets callers see that the server never came up.
            running = false;
            return;
        }
        DaemonLog.info("HalApiTcpServer", "listening on 127.0.0.1:" + port);
        // The caller must set running to true before calling. If it is false, the loop never runs
        // and the socket is closed at once.
        while (running) {
            try {
                Socket sock = server.accept();
                try {
                    // This disables Nagle's algorithm so short replies are sent immediately instead
                    // of being batched.
                    sock.setTcpNoDelay(true);
                    ClientConnection conn = new ClientConnection(sock, service, sink, ready, seedHandler);
                    Thread t = new Thread(conn, "HalApiClientReader");
                    // Daemon reader threads do not keep the process alive after everything else
                    // has stopped.
                    t.setDaemon(true);
                    t.start();
                } catch (IOException streamErr) {
                    DaemonLog.warnWithError("HalApiTcpServer", "client streams failed", streamErr);
                    // No reader thread owns the socket if it could not be set up or the connection
                    // could not be built, so it is closed here.
                    try { sock.close(); } catch (IOException ignored) { /* best effort */ }
                }
            } catch (SocketException se) {
                if (!running) break; // closed by shutdown, normal exit
                DaemonLog.warnWithError("HalApiTcpServer", "accept", se);
            } catch (IOException e) {
                if (running) DaemonLog.warnWithError("HalApiTcpServer", "accept failed", e);
                // A 200 ms pause keeps a persistent accept error from spinning the CPU. An
                // interrupt restores the flag and ends the loop.
                try { Thread.sleep(200); }
                catch (InterruptedException ie) { Thread.currentThread().interrupt(); break; }
            }
        }
        try { server.close(); } catch (IOException ignored) { }
        DaemonLog.info("HalApiTcpServer", "accept loop stopped");
    }

    /** Clears running and closes the server socket, so a blocked accept returns and the port is freed. */
    public void stop() {
        running = false;
        ServerSocket s = serverSocket;
        if (s != null) try { s.close(); } catch (IOException ignored) { }
    }

}
