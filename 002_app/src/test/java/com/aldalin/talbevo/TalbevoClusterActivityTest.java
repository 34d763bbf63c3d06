package com.aldalin.talbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Handler;
import android.os.Looper;
import io.flutter.plugin.common.MethodChannel;
import app.cluster.ClusterHintRunnable;
import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TalbevoClusterActivityTest {

    @Test
    public void answersItsUiChannelAndShowsTheMarginPreviewAndShutdownHints() {
        ActivityController<TalbevoClusterActivity> controller = Robolectric.buildActivity(TalbevoClusterActivity.class).setup();
        TalbevoClusterActivity activity = controller.get();
        assertEquals("clusterMain", activity.delegate.flutterEngine.getDartExecutor().entrypoint.dartEntrypointFunctionName);
        assertEquals(160, activity.getResources().getConfiguration().densityDpi);
        BinaryMessenger messenger = activity.delegate.flutterEngine.getDartExecutor().getBinaryMessenger();
        List<Object> seen = new ArrayList<>();
        messenger.host = new BinaryMessenger.Host() {
            @Override public void onInvoke(String channel, String method, Object arguments, MethodChannel.Result reply) {
                seen.add(channel + " " + method);
                seen.add(arguments);
            }
            @Override public void onEvent(String channel, String kind, Object value) {}
        };
        List<Object> replies = new ArrayList<>();
        MethodChannel.Result reply = new MethodChannel.Result() {
            @Override public void success(Object result) { replies.add(result); }
            @Override public void error(String code, String message, Object details) { replies.add(code); }
            @Override public void notImplemented() { replies.add("notImplemented"); }
        };
        messenger.call("talbevo_cluster_ui", "getInsets", null, reply);
        // showClusterMarginPreview keeps the insets and posts the hint, as ClusterMethodHandler does.
        TalbevoClusterActivity.insets = new int[] {10, 20, 30, 40};
        new Handler(Looper.getMainLooper()).post(new ClusterHintRunnable(TalbevoClusterActivity.activeInstance, 2));
        new Handler(Looper.getMainLooper()).post(new ClusterHintRunnable(TalbevoClusterActivity.activeInstance, 1));
        ShadowLooper.idleMainLooper();
        messenger.call("talbevo_cluster_ui", "getInsets", null, reply);
        messenger.call("talbevo_cluster_ui", "resize", null, reply);

        Map<String, Integer> insets = Map.of("top", 10, "bottom", 20, "left", 30, "right", 40);
        assertEquals(Arrays.asList(null, insets, "notImplemented"), replies);
        assertEquals(Arrays.asList("talbevo_cluster_ui showMarginPreview", insets,
                "talbevo_cluster_ui showShutdown", null), seen);
        controller.destroy();
        assertNull(TalbevoClusterActivity.activeInstance);
        assertNull(TalbevoClusterActivity.insets);
    }
}
