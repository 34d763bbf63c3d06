package app.obrilix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.EventChannel;
import adbd.AdbServer;
import android.os.Handler;
import android.os.Looper;
import com.aldalin.talbevo.MainActivity;
import io.flutter.plugin.common.BinaryMessenger;

import java.io.File;
import java.net.BindException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** talbevo_adb_grant, talbevo_launcher and talbevo_perf_stats_events bound as MainActivity.configureFlutterEngine binds them, adbd on 127.0.0.1:5555. */
@RunWith(RobolectricTestRunner.class)
public class AdbChannelsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
    final BinaryMessenger messenger = new BinaryMessenger();
    final List<Object> replies = new ArrayList<>();
    final MethodChannel.Result reply = new MethodChannel.Result() {
        @Override public void success(Object result) { replies.add(result); }
        @Override public void error(String code, String message, Object details) { replies.add("error " + code); }
        @Override public void notImplemented() { replies.add("notImplemented"); }
    };
    ServerSocket adbd;

    @Before
    public void startAdbd() throws Exception {
        try {
            adbd = AdbServer.start(5555);
        } catch (BindException alreadyServed) {
            // the README's adbd stand-in serves 5555 already
        }
    }

    @After
    public void stopAdbd() throws Exception {
        if (adbd != null) adbd.close();
    }

    /** Lets the main looper run posted replies until n have come back (or 20 s pass). */
    void awaitReplies(List<?> list, int n) throws InterruptedException {
        for (int i = 0; i < 200 && list.size() < n; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    @Test
    public void adbGrantAnswersEachMethodOnTheMainThread() throws Exception {
        new MethodChannel(messenger, "talbevo_adb_grant").setMethodCallHandler(new MethodRouter(activity,
                Executors.newSingleThreadExecutor(), activity.getApplicationContext(), new Handler(Looper.getMainLooper())));
        messenger.call("talbevo_adb_grant", "runShell", Map.of("command", "echo $((6 * 7))"), reply);
        messenger.call("talbevo_adb_grant", "readRotationAuto", Map.of(), reply);
        messenger.call("talbevo_adb_grant", "grantPhonePermissions", Map.of(), reply);
        messenger.call("talbevo_adb_grant", "writeRotationAuto", Map.of("value", 2), reply);
        messenger.call("talbevo_adb_grant", "requestNotificationListenerRebind", null, reply);
        awaitReplies(replies, 5);
        // Each reply comes when its command is done: the rebind, on the main thread, comes first.
        assertEquals(5, replies.size());
        assertTrue(replies.toString(), replies.containsAll(List.of(
                Map.of("ok", true, "error", "", "shellOutput", "42\n"),
                Map.of("ok", false, "error", "vault", "value", -1),
                Map.of("ok", false, "error", "vault"),
                Map.of("ok", false, "error", "bad_value"),
                Map.of("ok", true, "error", ""))));
    }

    @Test
    public void launcherSelfUpdateRunsItsInstallThroughAdbd() throws Exception {
        new MethodChannel(messenger, "talbevo_launcher").setMethodCallHandler(new SystemCallHandler(activity, 1));
        File apk = tmp.newFile("update.apk");
        String staging = new File(tmp.getRoot(), "staged.apk").getPath();
        messenger.call("talbevo_launcher", "installSelfUpdate", Map.of("apkPath", apk.getPath()), reply);
        messenger.call("talbevo_launcher", "installSelfUpdate",
                Map.of("apkPath", apk.getPath(), "stagingPath", staging), reply);
        awaitReplies(replies, 2);
        assertEquals("bad_args", ((Map<?, ?>) replies.get(0)).get("error"));
        // The shell ran the copy, then the install (no pm here), and removed the staged copy.
        assertEquals(Boolean.TRUE, ((Map<?, ?>) replies.get(1)).get("ok"));
        assertTrue(apk.exists() && !new File(staging).exists());
    }

    @Test
    public void perfStatsEmitASnapshotEveryFiveSeconds() throws Exception {
        List<Map<?, ?>> snapshots = new ArrayList<>();
        messenger.host = new BinaryMessenger.Host() {
            @Override public void onInvoke(String channel, String method, Object arguments, MethodChannel.Result result) {}
            @Override public void onEvent(String channel, String kind, Object value) { snapshots.add((Map<?, ?>) value); }
        };
        new EventChannel(messenger, "talbevo_perf_stats_events").setStreamHandler(new PerfStatsCollector(activity.getApplicationContext()));
        long start = System.currentTimeMillis();
        messenger.listen("talbevo_perf_stats_events", null);
        awaitReplies(snapshots, 2);
        messenger.cancel("talbevo_perf_stats_events");
        assertEquals(2, snapshots.size());
        assertTrue(System.currentTimeMillis() - start >= 5000);
        assertTrue((Double) snapshots.get(1).get("cpuUsagePercent") > 0);
        assertTrue((Double) snapshots.get(1).get("memTotalMb") > 0);
    }
}
