package app.obrilix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.BinaryMessenger;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

/** talbevo_location_events bound as MainActivity binds it: backfill, a gps fix, the watchdog, errors, cancel. */
@RunWith(RobolectricTestRunner.class)
public class LocationBridgeTest {

    static Location fix(String provider, double lat) {
        Location loc = new Location(provider);
        loc.setLatitude(lat);
        loc.setLongitude(8.5);
        loc.setTime(1000);
        return loc;
    }

    @Test
    public void fixesArriveAndSilenceTriggersWatchdog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BinaryMessenger messenger = new BinaryMessenger();
        List<Object> events = new ArrayList<>();
        messenger.host = new BinaryMessenger.Host() {
            @Override
            public void onInvoke(String channel, String method, Object arguments, MethodChannel.Result reply) {
            }

            @Override
            public void onEvent(String channel, String kind, Object value) {
                events.add(kind.equals("event") ? value : kind + " " + value);
            }
        };
        LocationBridge locationBridge = new LocationBridge(activity.getApplicationContext(), activity);
        new EventChannel(messenger, "talbevo_location_events").setStreamHandler(locationBridge);

        messenger.listen("talbevo_location_events", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("error permission_denied: ACCESS_FINE_LOCATION not granted"), events);
        events.clear();

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager shadowLm = shadowOf(lm);
        shadowLm.setLastKnownLocation("gps", fix("gps", 47.0));
        messenger.listen("talbevo_location_events", Map.of("intervalMs", 500));
        shadowLm.simulateLocation(fix("gps", 47.5));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, events.size());
        Map<?, ?> last = (Map<?, ?>) events.get(0);
        Map<?, ?> live = (Map<?, ?>) events.get(1);
        assertEquals(true, last.get("isLastKnown"));
        assertEquals(47.5, live.get("lat"));
        assertEquals(false, live.get("isLastKnown"));
        assertEquals("gps", live.get("provider"));
        assertEquals(-1.0, live.get("bearing"));
        // The gps fix ended the network bootstrap; 20 s of gps silence makes the watchdog re-arm it.
        assertTrue(shadowLm.getLocationUpdateListeners("network").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(1, shadowLm.getLocationUpdateListeners("network").size());

        messenger.cancel("talbevo_location_events");
        assertTrue(shadowLm.getLocationUpdateListeners().isEmpty());
    }
}
