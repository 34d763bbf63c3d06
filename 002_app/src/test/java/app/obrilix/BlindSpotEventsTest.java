package app.obrilix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import D1.f;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import app.channel.MethodResult;
import com.aldalin.talbevo.services.TalbevoBottomBarOverlayService;
import events.EventStreamHandler;
import g1.r_2;
import talbevo.tasks.PendingCallback;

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
 * talbevo_blind_spot_events (bound as MainActivity binds it); the light and speed events come as
 * HalApiClient delivers them (PendingCallback 20 on the main looper).
 */
@RunWith(RobolectricTestRunner.class)
public class BlindSpotEventsTest {

    @Test
    public void turnSignalOpensTheSideAboveTheSpeedGateAndClosesItTwoSecondsAfterOff() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        r_2 messenger = new r_2();
        List<Object> events = new ArrayList<>();
        messenger.host = new r_2.Host() {
            @Override public void onInvoke(String channel, String method, Object arguments, MethodResult reply) { }
            @Override public void onEvent(String channel, String kind, Object value) { events.add(value); }
        };
        new f(messenger, "talbevo_blind_spot_events", 19).W(new EventStreamHandler(29));
        messenger.listen("talbevo_blind_spot_events", null);

        TalbevoBottomBarOverlayService service = Robolectric.buildService(TalbevoBottomBarOverlayService.class).get();
        service.minSpeedKmh = 20;
        TalbevoBottomBarOverlayService.instance = service;
        BlindSpotController controller = BlindSpotController.instance = new BlindSpotController(context);
        // Registered long enough ago that "on" events count (the first 1.5 s are ignored).
        TurnSignalListener light = new TurnSignalListener(controller, System.currentTimeMillis() - 1500L);
        BodyworkEventListener speed = new BodyworkEventListener(0, controller);
        Handler main = new Handler(Looper.getMainLooper());

        main.post(new PendingCallback(speed, "speed.onSpeedChanged", new JSONObject("{\"value\":10}"), 20));
        main.post(new PendingCallback(light, "light.onLightOn", new JSONObject("{\"type\":4}"), 20));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), events);

        main.post(new PendingCallback(speed, "speed.onSpeedChanged", new JSONObject("{\"value\":30}"), 20));
        main.post(new PendingCallback(light, "light.onLightOn", new JSONObject("{\"type\":4}"), 20));
        main.post(new PendingCallback(light, "light.onLightOff", new JSONObject("{\"type\":4}"), 20));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertEquals(List.of(Map.of("side", "left")), events);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(List.of(Map.of("side", "left"), Map.of("side", "none")), events);
        BlindSpotController.disposeInstance();
    }

    /** talbevo_blind_spot bound as MainActivity binds it (OrientationCallback 2 on BlindSpotBridge's executor). */
    @Test
    public void blindSpotChannelForwardsCommandsToTheOverlayAndAnswersItsSide() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        r_2 messenger = new r_2();
        new f(messenger, "talbevo_blind_spot", 20).V(new OrientationCallback(context, 2));
        List<Object> replies = new ArrayList<>();
        MethodResult reply = new MethodResult() {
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
