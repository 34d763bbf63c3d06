package app.obrilix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.BitmapFactory;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.EventChannel;
import com.aldalin.talbevo.AppLauncher;
import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * talbevo_pinned_shortcut_events and talbevo_pinned_shortcut bound as MainActivity binds them: a pin request
 * another app makes, at the app's CONFIRM_PIN_SHORTCUT activity, reaches the listener and then starts.
 */
@RunWith(RobolectricTestRunner.class)
public class PinnedShortcutEventsTest {

    @Test
    @Config(shadows = AppLaunchChannelsTest.StartingLauncherApps.class)
    public void pinRequestReachesListenerAndStarts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BinaryMessenger messenger = new BinaryMessenger();
        List<Object> events = new ArrayList<>();
        messenger.host = new BinaryMessenger.Host() {
            @Override
            public void onInvoke(String channel, String method, Object arguments, MethodChannel.Result reply) {
            }

            @Override
            public void onEvent(String channel, String kind, Object value) {
                events.add(value);
            }
        };
        new EventChannel(messenger, "talbevo_pinned_shortcut_events").setStreamHandler(new PinnedShortcutEventsHandler(0));
        new MethodChannel(messenger, "talbevo_pinned_shortcut").setMethodCallHandler(new ContextMethodHandler(app.getApplicationContext(), 4));

        messenger.listen("talbevo_pinned_shortcut_events", null);
        AppLauncher.pin(Map.of("packageName", "com.example.maps", "shortcutId", "home", "label", "Home", "intentUri", "geo:0,0"));
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, Object> event = new HashMap<>((Map<String, Object>) events.get(0));
        byte[] png = (byte[]) event.remove("iconBytes");
        assertNotNull(BitmapFactory.decodeByteArray(png, 0, png.length));
        assertEquals(Map.of("type", "pinned", "packageName", "com.example.maps", "shortcutId", "home",
                "label", "Home", "intentUri", "intent:0,0#Intent;scheme=geo;end"), event);

        List<Object> replies = new ArrayList<>();
        messenger.call("talbevo_pinned_shortcut", "launchPinnedShortcut",
                Map.of("packageName", "com.example.maps", "shortcutId", "home"), LocationChannelTest.into(replies));
        assertEquals(List.of(Map.of("ok", true)), replies);
        assertEquals("geo:0,0", shadowOf(app).getNextStartedActivity().getDataString());

        // With no listener the event is dropped.
        messenger.cancel("talbevo_pinned_shortcut_events");
        AppLauncher.pin(Map.of("packageName", "com.example.maps", "shortcutId", "work", "label", "Work", "intentUri", "geo:1,1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events.size());
    }
}
