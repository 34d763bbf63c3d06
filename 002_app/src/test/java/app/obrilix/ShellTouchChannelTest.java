package app.obrilix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import io.flutter.plugin.common.MethodChannel;
import adbd.AdbServer;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import io.flutter.plugin.common.BinaryMessenger;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** talbevo_virtual_display_touch bound as MainActivity binds it, touches going out through the stand-in adbd. */
@RunWith(RobolectricTestRunner.class)
public class ShellTouchChannelTest {

    @Test
    public void touchesGoOutThroughTheAdbShell() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BinaryMessenger messenger = new BinaryMessenger();
        ExecutorService vdExec = Executors.newSingleThreadExecutor();
        new MethodChannel(messenger, "talbevo_virtual_display_touch")
                .setMethodCallHandler(new ShellTouchHandler(context, vdExec, new Handler(Looper.getMainLooper())));
        List<Object> replies = new ArrayList<>();
        MethodChannel.Result reply = new MethodChannel.Result() {
            @Override public void success(Object value) { replies.add(value); }
            @Override public void error(String code, String message, Object details) { replies.add("error " + code); }
            @Override public void notImplemented() { replies.add("notImplemented"); }
        };
        try (ServerSocket adbd = AdbServer.start(0)) {
            TouchBridgeHelper.adbPort = adbd.getLocalPort();
            messenger.call("talbevo_virtual_display_touch", "tap", Map.of("displayId", 3), reply);
            messenger.call("talbevo_virtual_display_touch", "tap", Map.of("displayId", 3, "x", 10, "y", 20.4), reply);
            messenger.call("talbevo_virtual_display_touch", "swipe",
                    Map.of("displayId", 3, "x1", 0, "y1", 0, "x2", 100, "y2", 0), reply);
            messenger.call("talbevo_virtual_display_touch", "isHelperListening", null, reply);
            vdExec.shutdown();
            vdExec.awaitTermination(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("error bad_args", true, true, false), replies);
        assertEquals(Boolean.TRUE, TouchBridgeHelper.helperAvailable);
    }
}
