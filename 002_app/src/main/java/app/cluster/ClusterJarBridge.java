package app.cluster;

import io.flutter.plugin.common.EventChannel;
import app.cluster.session.ClusterSession;
import app.vision.AdbInteractiveShell;
import app.vision.Logger;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's side of the cluster server on 127.0.0.1:19324: the executor the talbevo_cluster commands
 * run on, one session to the server (cachedConnection, reused until it fails or is released), the adb
 * shell that started the server (shellSession, swapped under probeLock) and the talbevo_cluster_events
 * sink, told when a session opens or ends.
 */
public final class ClusterJarBridge {
    public static final Object lock = new Object();
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static volatile byte[] sessionKey;
    public static volatile ClusterSession cachedConnection;
    public static final Object probeLock = new Object();
    public static AdbInteractiveShell shellSession;
    public static volatile EventChannel.EventSink eventSink;

    private ClusterJarBridge() {
    }

    /** The open session, or a new one; null when the server does not answer. */
    public static ClusterSession acquireSession() {
        synchronized (lock) {
            ClusterSession session = cachedConnection;
            if (session != null && !session.closed) return session;
            try {
                session = new ClusterSession("127.0.0.1", 19324);
            } catch (IOException e) {
                Logger.warn("TalbevoClusterBridge", "cluster server unreachable", e);
                cachedConnection = null;
                return null;
            }
            cachedConnection = session;
            emitEvent("connected");
            return session;
        }
    }

    /** {type} to the talbevo_cluster_events listener, on the main thread; dropped when none listens. */
    public static void emitEvent(final String type) {
        new Handler(Looper.getMainLooper()).post(() -> {
            EventChannel.EventSink sink = eventSink;
            if (sink == null) return;
            HashMap<String, Object> event = new HashMap<>();
            event.put("type", type);
            sink.success(event);
        });
    }
}
