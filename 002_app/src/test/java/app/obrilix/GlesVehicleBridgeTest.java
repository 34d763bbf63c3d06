package app.obrilix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.SurfaceHolder;

import app.vision.DepthComparator;
import app.vision.ModelNode;
import app.vision.VehicleRenderer;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.embedding.engine.renderer.FlutterRenderer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import talbevo.channel.ChannelDispatcher;

@RunWith(RobolectricTestRunner.class)
public class GlesVehicleBridgeTest {
    final List<Object[]> toDart = new ArrayList<>();
    final List<Object> replies = new ArrayList<>();
    final BinaryMessenger messenger = new BinaryMessenger();

    void call(String method, Object args) {
        messenger.call("talbevo_gles_vehicle", method, args, new MethodChannel.Result() {
            public void success(Object value) { replies.add(value); }
            public void error(String code, String message, Object details) { replies.add(code); }
            public void notImplemented() { replies.add("notImplemented"); }
        });
    }

    @Test
    public void rendersTheModelOnItsSurfaceViewAndOrbitsByTouch() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        messenger.host = new BinaryMessenger.Host() {
            public void onInvoke(String channel, String method, Object arguments, MethodChannel.Result reply) {
                toDart.add(new Object[]{method, arguments});
            }
            public void onEvent(String channel, String kind, Object value) {}
        };
        // Bound as MainActivity.configureFlutterEngine binds it.
        MethodChannel glesChannel = new MethodChannel(messenger, "talbevo_gles_vehicle");
        GlesVehicleBridge gles = new GlesVehicleBridge(activity, glesChannel, new FlutterRenderer());
        glesChannel.setMethodCallHandler(new ChannelDispatcher(3, gles));

        call("setSteeringAngle", Map.of("angle", 90));
        call("attachSurfaceView", Map.of("glTier", 2));
        SurfaceHolder holder = gles.surfaceView.getHolder();
        for (SurfaceHolder.Callback cb : shadowOf(gles.surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(holder);
            cb.surfaceChanged(holder, 0, 1280, 720);
        }
        VehicleRenderer renderer = gles.renderer;
        assertEquals(2, renderer.glTier);
        call("loadModel", Map.of("assetPath", "assets/models/talbevo_vehicle.gltf",
                "carPaintedMaterialNames", List.of("CarPaint"), "excludedMaterialNames", List.of("Glass", "Tire"),
                "includedMaterialNames", List.of("TIRE.001"), "glTier", 1));
        call("loadModel", Map.of("assetPath", "assets/models/missing.gltf"));
        call("touch", Map.of("action", 0, "x", 100.0, "y", 100.0));
        call("touch", Map.of("action", 2, "x", 110.0, "y", 90.0));
        shadowOf(renderer.glHandler.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("NO_RENDERER", true, null, null, null, null), replies);
        assertEquals("onSurfaceViewReady", toDart.get(0)[0]);
        assertEquals(Map.of("width", 1280, "height", 720), toDart.get(1)[1]);
        assertEquals("onModelLoaded", toDart.get(2)[0]);
        Map<?, ?> loaded = (Map<?, ?>) toDart.get(2)[1];
        assertEquals(0.0, (Double) loaded.get("targetX"), 1e-5);
        assertEquals(0.7, (Double) loaded.get("targetY"), 1e-5);
        assertEquals(Math.sqrt(1.025 * 1.025 + 0.49 + 2.325 * 2.325), (Double) loaded.get("sceneRadius"), 1e-5);
        assertEquals("onError", toDart.get(3)[0]);
        assertTrue(((Map<?, ?>) toDart.get(3)[1]).get("message").toString().startsWith("glTF I/O failed"));
        // Ten named boxes less Glass (the names compare as normalised: Tire is included back); seen from the
        // default orbit the left tail light is farthest.
        List<ModelNode> nodes = new ArrayList<>(renderer.nodes);
        assertEquals(9, nodes.size());
        VehicleRenderer.updateCamera(renderer);
        // dx 10 turns theta by 3.2 degrees, dy -10 raises phi by 2.4.
        assertEquals(38.2f, renderer.orbitTheta, 1e-4f);
        assertEquals(20.4f, renderer.orbitPhi, 1e-4f);
        renderer.orbitTheta = 35f;
        renderer.orbitPhi = 18f;
        VehicleRenderer.updateCamera(renderer);
        Collections.sort(nodes, new DepthComparator(renderer));
        assertEquals("Taillight_L", nodes.get(0).name);
        assertEquals("Headlight_R", nodes.get(8).name);

        // The guide lines ahead of the bend centre move sideways with the steering angle, clamped to 780.
        int n = VehicleRenderer.buildDriveOverlay(renderer, 5000L), far = 0;
        java.nio.FloatBuffer lines = renderer.drivePass.bandVertices;
        for (int k = 1; k < n; k++) if (lines.get(k * 4 + 2) > lines.get(far * 4 + 2)) far = k;
        float x = lines.get(far * 4), past = lines.get(far * 4 + 2) - renderer.drivePass.center;
        call("setSteeringAngle", Map.of("angle", 900));
        shadowOf(renderer.glHandler.getLooper()).idle();
        assertEquals(780f, renderer.drivePass.steeringAngle, 0f);
        assertEquals(n, VehicleRenderer.buildDriveOverlay(renderer, 5000L));
        assertTrue(past > 1f);
        assertEquals(x + 0.25f / (renderer.boundingRadius / 2.6f) * past * past, lines.get(far * 4), 1e-5f);
    }
}
