package app.obrilix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import io.flutter.plugin.common.MethodChannel;
import actions.NoTargetMethodHandler;
import android.app.Activity;
import app.vision.Logger;
import io.flutter.plugin.common.BinaryMessenger;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The adb-backed and system channels, bound as MainActivity binds them where it can be compiled. */
@RunWith(RobolectricTestRunner.class)
public class AdbJobsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final BinaryMessenger messenger = new BinaryMessenger();
    final List<Object> replies = new ArrayList<>();
    final MethodChannel.Result reply = new MethodChannel.Result() {
        @Override public void success(Object result) { replies.add(result); }
        @Override public void error(String code, String message, Object details) { replies.add("error " + code); }
        @Override public void notImplemented() { replies.add("notImplemented"); }
    };

    @Test
    public void storagePermissionRequestWaitsForTheResultCode5203() {
        new MethodChannel(messenger, "talbevo_storage_permissions").setMethodCallHandler(new SystemCallHandler(activity, 2));
        messenger.call("talbevo_storage_permissions", "hasStoragePermission", null, reply);
        messenger.call("talbevo_storage_permissions", "requestStoragePermission", null, reply);
        assertSame(reply, SystemHelper.pendingStorageResult);
        assertEquals(5203, shadowOf(activity).getLastRequestedPermission().requestCode);
        messenger.call("talbevo_storage_permissions", "requestStoragePermission", null, reply);
        SystemHelper.pendingStorageResult = null;
        shadowOf(activity.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        messenger.call("talbevo_storage_permissions", "requestStoragePermission", null, reply);
        assertEquals(List.of(false, "error busy", SystemHelper.storagePermissionResult(true, true)), replies);
    }

    @Test
    public void bootstrapAndSystemInfoDescribeTheAppAndDevice() {
        new MethodChannel(messenger, "talbevo_bootstrap").setMethodCallHandler(new SystemCallHandler(activity, 3));
        new MethodChannel(messenger, "talbevo_system_info").setMethodCallHandler(new NoTargetMethodHandler(5));
        messenger.call("talbevo_bootstrap", "getBootstrapInfo", null, reply);
        messenger.call("talbevo_system_info", "getSystemInfo", null, reply);
        assertEquals("com.aldalin.talbevo", ((Map<?, ?>) replies.get(0)).get("packageName"));
        assertEquals(false, ((Map<?, ?>) replies.get(0)).get("launchedAsHome"));
        assertEquals(35, ((Map<?, ?>) replies.get(1)).get("sdkInt"));
    }

    @Test
    public void debugLogSwitchWritesTheLogAndTheDaemonsMarker() throws Exception {
        String[] roots = Logger.storageRoots.clone();
        Logger.storageRoots[0] = tmp.getRoot().getPath();
        try {
            new MethodChannel(messenger, "talbevo_debug_log").setMethodCallHandler(new NoTargetMethodHandler(4));
            File marker = new File(tmp.getRoot(), "Talbevo/.helper_file_logging");
            messenger.call("talbevo_debug_log", "setFileLogging", Map.of("enabled", true), reply);
            assertTrue(marker.exists());
            String log = Files.readString(new File(tmp.getRoot(), "Talbevo/talbevo_log_native.txt").toPath());
            assertTrue(log, log.contains("[I] [TalbevoDebugLog] file logging true"));
            messenger.call("talbevo_debug_log", "setFileLogging", Map.of("enabled", "yes"), reply);
            messenger.call("talbevo_debug_log", "setFileLogging", Map.of("enabled", false), reply);
            assertFalse(marker.exists());
            assertEquals(List.of(true, "error bad_args", true), replies);
        } finally {
            Logger.setFileLogging(false);
            System.arraycopy(roots, 0, Logger.storageRoots, 0, roots.length);
        }
    }
}
