package app.obrilix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.BinaryMessenger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import talbevo.channel.ChannelDispatcher;

@RunWith(RobolectricTestRunner.class)
public class NavMapHostTest {
    final List<Object> replies = new ArrayList<>();
    final List<String> toDart = new ArrayList<>();
    final BinaryMessenger messenger = new BinaryMessenger();

    void call(String method, Object args) {
        messenger.call("talbevo_nav_map_host", method, args, new MethodChannel.Result() {
            public void success(Object value) { replies.add(value); }
            public void error(String code, String message, Object details) { replies.add(code); }
            public void notImplemented() { replies.add("notImplemented"); }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheMapBehindFlutterAndMovesItsCamera() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        messenger.host = new BinaryMessenger.Host() {
            public void onInvoke(String channel, String method, Object arguments, MethodChannel.Result reply) {
                toDart.add(method);
            }
            public void onEvent(String channel, String kind, Object value) {}
        };
        // As MainActivity.onCreate adds and binds it.
        NavMapHost navMapHost = new NavMapHost(activity, messenger);
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(navMapHost.view, 0);
        new MethodChannel(messenger, "talbevo_nav_map_host").setMethodCallHandler(new ChannelDispatcher(5, navMapHost));
        call("addModel", Map.of());
        shadowOf(Looper.getMainLooper()).idle();
        call("setStyle", Map.of("styleUrl", "asset://nav_style.json"));
        call("moveCamera", Map.of("latitude", 52.5, "longitude", 13.4, "zoom", 16.0, "tilt", 60.0));
        call("getCamera", null);
        // No native 3D layer library here: the layer stays off and the map keeps its flat puck.
        call("addModel", Map.of("vertices", List.of(0, 0, 0, 1, 1, 1, 1), "indices", List.of(0, 0, 0)));
        assertEquals(Arrays.asList("NOT_READY", null, null,
                Map.of("latitude", 52.5, "longitude", 13.4, "zoom", 16.0, "tilt", 60.0, "bearing", 0.0), false), replies);
        assertEquals(List.of("onMapReady", "onStyleLoaded"), toDart);
        assertEquals(navMapHost.view, content.getChildAt(0));
    }
}
