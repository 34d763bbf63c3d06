package app.cluster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityOptions;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import io.flutter.plugin.common.MethodChannel;
import app.cluster.session.ClusterSession;
import com.aldalin.talbevo.MainActivity;
import io.flutter.plugin.common.BinaryMessenger;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;

import talbevo.cluster.ClusterClientReader;
import talbevo.cluster.ClusterServer;

/** talbevo_cluster (ClusterMethodHandler mode 0) and its tasks against the real cluster server. */
@RunWith(RobolectricTestRunner.class)
public class ClusterBridgeTest {
    static final String CLUSTER_ACTIVITY = "com.aldalin.talbevo/.TalbevoClusterActivity";

    final Handler mainHandler = new Handler(Looper.getMainLooper());
    final List<Object> replies = new ArrayList<>();
    final MethodChannel.Result reply = new MethodChannel.Result() {
        @Override public void success(Object result) { replies.add(result); }
        @Override public void error(String code, String message, Object details) { replies.add(code); }
        @Override public void notImplemented() { replies.add("notImplemented"); }
    };
    ServerSocket listener;

    /** The cluster server on 127.0.0.1:19324, one reader per client as in its accept loop, which closes the last. */
    ClusterServer serve() throws Exception {
        ClusterServer server = new ClusterServer(19324, RuntimeEnvironment.getApplication());
        listener = new ServerSocket(19324);
        new Thread(() -> {
            try {
                for (Socket client; (client = listener.accept()) != null; ) {
                    if (server.connection != null) server.connection.close();
                    server.connection = new ClusterClientReader(server, client);
                    server.connection.thread.start();
                }
            } catch (Exception closed) {
            }
        }).start();
        return server;
    }

    Object run(Runnable task) throws Exception {
        ClusterJarBridge.executor.submit(task).get();
        ShadowLooper.idleMainLooper();
        return replies.remove(replies.size() - 1);
    }

    IntentForResult nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult();
    }

    @After
    public void release() throws Exception {
        ClusterSession session = ClusterJarBridge.cachedConnection;
        ClusterJarBridge.cachedConnection = null;
        if (session != null) session.disconnect();
        if (listener != null) listener.close();
        ClusterJarBridge.eventSink = null;
    }

    /** A call on MainActivity's talbevo_cluster (ClusterMethodHandler mode 0), once its task has answered. */
    Object call(BinaryMessenger messenger, String method, Map<String, Object> args) throws Exception {
        messenger.call("talbevo_cluster", method, args, reply);
        ClusterJarBridge.executor.submit(() -> { }).get();
        ShadowLooper.idleMainLooper();
        return replies.remove(replies.size() - 1);
    }

    @Test
    public void commandsReachTheServerAndItsStateComesBack() throws Exception {
        int clusterId = ShadowDisplayManager.addDisplay("w1920dp-h720dp");
        ClusterServer server = serve();
        BinaryMessenger messenger = Robolectric.buildActivity(MainActivity.class).setup().get().delegate.flutterEngine.getDartExecutor().getBinaryMessenger();
        List<Object> events = new ArrayList<>();
        messenger.host = new BinaryMessenger.Host() {
            @Override public void onInvoke(String channel, String method, Object arguments, MethodChannel.Result r) {}
            @Override public void onEvent(String channel, String kind, Object value) { events.add(value); }
        };
        messenger.listen("talbevo_cluster_events", null);

        assertEquals(true, call(messenger, "activate", Map.of("screenSizeCmd", 2)));
        assertEquals(List.of(Map.of("type", "connected")), events);
        assertEquals(true, call(messenger, "setOverscanRect", Map.of("left", 10, "top", 0, "right", 10, "bottom", 0)));
        assertEquals(true, call(messenger, "launchOnCluster", Map.of("target", CLUSTER_ACTIVITY, "insetH", 5, "insetV", 20)));
        ActivityOptions options = ActivityOptions.fromBundle(nextStarted().options);
        assertEquals(clusterId, options.getLaunchDisplayId());
        assertEquals(new Rect(15, 20, 1905, 700), options.getLaunchBounds());
        assertEquals(Map.of("ok", true, "isActive", true, "displayId", clusterId, "width", 1920, "height", 720),
                call(messenger, "getStatus", null));

        assertEquals(true, call(messenger, "startRelocateBackdrop",
                Map.of("left", 0, "top", 0, "right", 1920, "bottom", 720, "bgColor", 0xff102030L)));
        assertArrayEquals(new int[] {0, 0, 1920, 720, 0xff102030}, server.backdrop);
        assertEquals(true, call(messenger, "startEmbedMirror", Map.of("layerStack", 3, "srcW", 1280, "srcH", 720,
                "bgColor", 0, "topMarginPermille", 10, "bottomMarginPermille", 20, "leftMarginPermille", 30, "rightMarginPermille", 40)));
        assertArrayEquals(new int[] {3, 1280, 720, 0, 10, 20, 30, 40}, server.mirror);
        assertEquals(true, call(messenger, "moveToMain", Map.of("target", CLUSTER_ACTIVITY)));
        assertEquals(Display.DEFAULT_DISPLAY, ActivityOptions.fromBundle(nextStarted().options).getLaunchDisplayId());
        assertEquals(true, call(messenger, "deactivate", Map.of("targetPackage", "com.aldalin.talbevo")));
        assertFalse(server.active);
        // A server that is up needs no deploy: prepare answers at once.
        assertEquals(true, call(messenger, "prepare", Map.of("adbHost", "127.0.0.1", "adbPort", 5555)));
        // So does isRunning, leaving the session open: no probe connection takes the server's one client.
        assertEquals(true, call(messenger, "isRunning", null));
        assertEquals(true, ((Map<?, ?>) call(messenger, "getStatus", null)).get("ok"));
        assertEquals(List.of(Map.of("type", "connected")), events);
        // A wrong-typed argument: the handler's cast throws and the channel answers "error".
        assertEquals("error", call(messenger, "launchOnCluster", Map.of("target", CLUSTER_ACTIVITY, "insetH", "5")));
    }

    @Test
    public void aMissingTargetOrServerAnswersFalse() throws Exception {
        // Without the server, prepare can't read the hidden start command and answers false.
        assertEquals(false, run(new TalbevoBridgeTask(RuntimeEnvironment.getApplication(), "127.0.0.1", 5555, mainHandler, reply, 0)));
        assertEquals(false, run(new MoveToDisplayTask(CLUSTER_ACTIVITY, 0, 0, 0, mainHandler, reply)));
        serve();
        ShadowDisplayManager.addDisplay("w800dp-h480dp");
        // A missing target goes as "", which the server refuses.
        assertEquals(false, run(new ClusterLaunchRunnable(null, null, null, mainHandler, reply, 0)));
        assertEquals(null, nextStarted());
    }
}
