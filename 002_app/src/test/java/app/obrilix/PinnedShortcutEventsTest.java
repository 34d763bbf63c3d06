package app.obrilix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import D1.f;
import app.channel.MethodResult;
import app.cluster.ClusterLaunchRunnable;
import g1.r_2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** talbevo_pinned_shortcut_events bound as MainActivity binds it: a pinned shortcut reaches the listener. */
@RunWith(RobolectricTestRunner.class)
public class PinnedShortcutEventsTest {

    @Test
    public void pinnedEventReachesListenerOnly() {
        r_2 messenger = new r_2();
        List<Object> events = new ArrayList<>();
        messenger.host = new r_2.Host() {
            @Override
            public void onInvoke(String channel, String method, Object arguments, MethodResult reply) {
            }

            @Override
            public void onEvent(String channel, String kind, Object value) {
                events.add(value);
            }
        };
        new f(messenger, "talbevo_pinned_shortcut_events", 19).W(new PinnedShortcutEventsHandler(0));

        messenger.listen("talbevo_pinned_shortcut_events", null);
        PinnedShortcutBridge.mainHandler.post(new ClusterLaunchRunnable("com.example.a", "s1", "Home", "intent:#Intent;end", null, 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(Map.of("type", "pinned", "packageName", "com.example.a", "shortcutId", "s1",
                "label", "Home", "intentUri", "intent:#Intent;end")), events);

        // With no listener the event is dropped.
        messenger.cancel("talbevo_pinned_shortcut_events");
        PinnedShortcutBridge.mainHandler.post(new ClusterLaunchRunnable("com.example.a", "s2", "Work", "intent:#Intent;end", null, 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events.size());
    }
}
