package embed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.display.VirtualDisplay;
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
public class EmbedHostViewTest {
    final List<Object> replies = new ArrayList<>();
    final BinaryMessenger messenger = new BinaryMessenger();

    void call(String method, Object args) {
        messenger.call("talbevo_embed_surface", method, args, new MethodChannel.Result() {
            public void success(Object value) { replies.add(value); }
            public void error(String code, String message, Object details) { replies.add(code); }
            public void notImplemented() { replies.add("notImplemented"); }
        });
    }

    @Test
    public void createsAVirtualDisplayForATargetAndDetachesItWhileHidden() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // As MainActivity.onCreate adds and binds it.
        EmbedHostView embedHost = new EmbedHostView(activity);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(embedHost.container, 0);
        new MethodChannel(messenger, "talbevo_embed_surface").setMethodCallHandler(new ChannelDispatcher(2, embedHost));

        call("setVisible", Map.of("id", "nav", "visible", false));
        call("create", Map.of("id", "nav", "width", 800, "height", 480, "x", 10, "y", 20));
        shadowOf(embedHost.targets.get("nav").renderer.glThread.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        VirtualDisplay display = embedHost.targets.get("nav").virtualDisplay;
        assertNotNull(display);
        assertEquals("talbevo-embed-nav", display.getDisplay().getName());
        call("getDisplayId", Map.of("id", "nav"));
        call("setVisible", Map.of("id", "nav", "visible", false));
        assertNull(display.getSurface());
        call("release", Map.of("id", "nav"));
        assertEquals(Arrays.asList("NO_TARGET", true, display.getDisplay().getDisplayId(), null, null), replies);
        assertEquals(0, embedHost.container.getChildCount());
    }
}
