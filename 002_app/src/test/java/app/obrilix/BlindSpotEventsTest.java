package app.obrilix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.EventChannel;
import android.content.Context;
import android.os.Looper;
import app.vision.HalApiClient;
import com.aldalin.talbevo.services.TalbevoBottomBarOverlayService;
import events.EventStreamHandler;
import io.flutter.plugin.common.BinaryMessenger;

import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The turn-signal path of the overlay process with its speed gate, its events reaching
 * talbevo_blind_spot_events (bound as MainActivity binds it); the light and speed events come framed
 * as the daemon sends them, to the app's HAL client on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class BlindSpotEventsTest {

    /** One event frame as the daemon writes it: a 4-byte big-endian length, then the UTF-8 JSON. */
    static void event(DataOutputStream out, String topic, String data) throws Exception {
        byte[] frame = new JSONObject().put("type", "event").put("topic", topic).put("data", new JSONObject(data))
                .toString().getBytes(StandardCharsets.UTF_8);
        out.writeInt(frame.length);
        out.write(frame);
        out.flush();
    }

    @Test
    public void turnSignalOpensTheSideAboveTheSpeedGateAndClosesItTwoSecondsAfterOff() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BinaryMessenger messenger = new BinaryMessenger();
        List<Object> events = new ArrayList<>();
        messenger.host = new BinaryMessenger.Host() {
            @Override public void onInvoke(String channel, String method, Object arguments, MethodChannel.Result reply) { }
            @Override public void onEvent(String channel, String kind, Object value) { events.add(value); }
        };
        new EventChannel(messenger, "talbevo_blind_spot_events").setStreamHandler(new EventStreamHandler(29));
        messenger.listen("talbevo_blind_spot_events", null);

        TalbevoBottomBarOverlayService service = Robolectric.buildService(TalbevoBottomBarOverlayService.class).get();
        service.minSpeedKmh = 20;
        TalbevoBottomBarOverlayService.instance = service;
        try (ServerSocket daemon = new ServerSocket(0)) {
            // The daemon's place on a free port (19322 may be served by another test's daemon in this JVM).
            HalApiClient halClient = new HalApiClient();
            Field port = HalApiClient.class.getField("port");
            port.setAccessible(true);
            port.set(halClient, daemon.getLocalPort());
            HalDaemonManager.halClient = halClient;
            HalDaemonManager.start();
            Socket client = daemon.accept();
            DataOutputStream out = new DataOutputStream(client.getOutputStream());
            BlindSpotController controller = BlindSpotController.instance = new BlindSpotController(context);
            controller.subscribeLightTopics();
            // "on" events in the first 1.5 s after subscribing are ignored.
            Thread.sleep(1500);

            event(out, "speed.onSpeedChanged", "{\"value\":10}");
            event(out, "light.onLightOn", "{\"type\":4}");
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(List.of(), events);

            event(out, "speed.onSpeedChanged", "{\"value\":30}");
            event(out, "light.onLightOn", "{\"type\":4}");
            event(out, "light.onLightOff", "{\"type\":4}");
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
            assertEquals(List.of(Map.of("side", "left")), events);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            assertEquals(List.of(Map.of("side", "left"), Map.of("side", "none")), events);
            BlindSpotController.disposeInstance();
            client.close();
        } finally {
            HalDaemonManager.stop();
        }
    }

    /** talbevo_blind_spot bound as MainActivity binds it (ContextMethodHandler 2 on BlindSpotBridge's executor). */
    @Test
    public void blindSpotChannelForwardsCommandsToTheOverlayAndAnswersItsSide() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BinaryMessenger messenger = new BinaryMessenger();
        new MethodChannel(messenger, "talbevo_blind_spot").setMethodCallHandler(new ContextMethodHandler(context, 2));
        List<Object> replies = new ArrayList<>();
        MethodChannel.Result reply = new MethodChannel.Result() {
            @Override public void success(Object result) { replies.add(result); }
            @Override public void error(String code, String message, Object details) { replies.add(code); }
            @Override public void notImplemented() { replies.add("notImplemented"); }
        };
        for (String method : new String[] {"getActiveSide", "sendCommand"}) {
            messenger.call("talbevo_blind_spot", method, Map.of(), reply);
        }
        messenger.call("talbevo_blind_spot", "sendCommand", Map.of("command", "show", "side", "left"), reply);
        BlindSpotBridge.executor.submit(() -> { }).get();
        assertEquals(List.of("none", "bad_args", true), replies);
        android.content.Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (sent != null && !"com.aldalin.talbevo.overlay.BLIND_SPOT_CMD".equals(sent.getAction())) {
            sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertEquals("left", sent.getStringExtra("blind_spot_side"));
        assertEquals("show", sent.getStringExtra("blind_spot_command"));
    }
}
