package app.obrilix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.embedding.engine.FlutterEngine;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;

/** talbevo_virtual_display and its event channel bound as MainActivity binds them. */
@RunWith(RobolectricTestRunner.class)
public class VirtualDisplayChannelTest {

    @Test
    public void displayIsCreatedResizedWatchedAndDisposed() {
        Context context = RuntimeEnvironment.getApplication();
        FlutterEngine engine = new FlutterEngine(context);
        BinaryMessenger messenger = engine.getDartExecutor().getBinaryMessenger();
        List<Object> events = new ArrayList<>();
        messenger.host = new BinaryMessenger.Host() {
            @Override public void onInvoke(String channel, String method, Object arguments, MethodChannel.Result reply) { }
            @Override public void onEvent(String channel, String kind, Object value) { events.add(channel + " " + value); }
        };
        VirtualDisplayBridge.textureRegistry = engine.getRenderer();
        VirtualDisplayBridge.flutterEngine = engine;
        VirtualDisplayBridge.ensureEventChannel("default");
        new MethodChannel(messenger, "talbevo_virtual_display").setMethodCallHandler(new ContextMethodHandler(context, 5));
        assertTrue(messenger.listen("talbevo_virtual_display_events", null));

        List<Object> replies = new ArrayList<>();
        MethodChannel.Result reply = new MethodChannel.Result() {
            @Override public void success(Object value) { replies.add(value); }
            @Override public void error(String code, String message, Object details) { replies.add("error " + code); }
            @Override public void notImplemented() { replies.add("notImplemented"); }
        };
        messenger.call("talbevo_virtual_display", "create", Map.of("width", 0, "height", 480), reply);
        messenger.call("talbevo_virtual_display", "create", Map.of("width", 640, "height", 480, "dpi", 160, "throttleFps", 30), reply);
        Map<?, ?> created = (Map<?, ?>) replies.get(1);
        int displayId = (Integer) created.get("displayId");
        assertEquals(List.of("talbevo_virtual_display_events {displayId=" + displayId + "}"), events);

        messenger.call("talbevo_virtual_display", "setThrottleRate", Map.of("fps", 10), reply);
        messenger.call("talbevo_virtual_display", "resize", Map.of("width", 800, "height", 600), reply);
        // Robolectric keeps no mode through a virtual display resize; the platform follows it.
        ShadowDisplayManager.changeDisplay(displayId, "w800dp-h600dp");
        messenger.call("talbevo_virtual_display", "getLayerStack", null, reply);
        messenger.call("talbevo_virtual_display", "beginFrameWatch", null, reply);
        messenger.call("talbevo_virtual_display", "lastFrameWatchElapsedMs", null, reply);
        messenger.call("talbevo_virtual_display", "isDisplayIdAlive", Map.of("displayId", displayId), reply);
        messenger.call("talbevo_virtual_display", "dispose", null, reply);
        messenger.call("talbevo_virtual_display", "isAlive", null, reply);
        messenger.call("talbevo_virtual_display", "isDisplayIdAlive", Map.of("displayId", displayId), reply);
        messenger.call("talbevo_virtual_display", "resize", Map.of("width", 800, "height", 600), reply);
        Map<?, ?> info = (Map<?, ?>) replies.get(4);
        assertEquals(List.of(800, 600, displayId), List.of(info.get("width"), info.get("height"), info.get("displayId")));
        assertEquals(List.of("error bad_args", created, "null", "null", info, true, -1L, true, "null", false, false,
                "error not_ready"), replies.stream().map(v -> v == null ? "null" : v).toList());
    }
}
