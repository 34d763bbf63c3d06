package app.obrilix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;
import app.cluster.ClusterMethodHandler;
import io.flutter.plugin.common.BinaryMessenger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MeshLoaderTest {
    final List<Object> replies = new ArrayList<>();
    final MethodChannel.Result result = new MethodChannel.Result() {
        public void success(Object value) { replies.add(value); }
        public void error(String code, String message, Object details) { replies.add(code + " " + message); }
        public void notImplemented() { replies.add("notImplemented"); }
    };

    final BinaryMessenger messenger = new BinaryMessenger();

    /** loadMesh on talbevo_nav_mesh, bound as MainActivity binds it (ClusterMethodHandler mode 3). */
    void loadMesh(String assetKey) throws Exception {
        new MethodChannel(messenger, "talbevo_nav_mesh").setMethodCallHandler(new ClusterMethodHandler(
                RuntimeEnvironment.getApplication().getAssets(), 3, new Handler(Looper.getMainLooper())));
        int before = replies.size();
        messenger.call("talbevo_nav_mesh", "loadMesh", assetKey == null ? Map.of() : Map.of("assetKey", assetKey,
                "bodyPaintNames", List.of("CarPaint"), "bodyPaintMeshNames", List.of("Headlight_L"),
                "forcedDarkGlassMeshNames", List.of("glass"), "interiorKeywords", List.of("wheel")), result);
        for (int i = 0; i < 250 && replies.size() == before; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void flattensThePlaceholderModelAndFailsForAMissingAsset() throws Exception {
        loadMesh("assets/models/talbevo_vehicle.gltf");
        loadMesh("assets/models/none.gltf");
        loadMesh(null);
        Map<?, ?> mesh = (Map<?, ?>) replies.get(0);
        // Body, glass and four lights are kept, the wheels are interior by keyword: 6 boxes of 24 vertices.
        assertEquals(144, mesh.get("vertexCount"));
        float[] v = (float[]) mesh.get("vertices");
        int[] indices = (int[]) mesh.get("indices");
        assertEquals(144 * 7, v.length);
        assertEquals(6 * 36, indices.length);
        assertEquals(143, indices[indices.length - 1]);
        // Body: paint; glass: forced dark, no paint; left headlight: painted by mesh name.
        assertEquals(1f, v[6], 0f);
        assertEquals(0.04f, v[24 * 7 + 3], 0f);
        assertEquals(0f, v[24 * 7 + 6], 0f);
        assertEquals(1f, v[48 * 7 + 6], 0f);
        assertEquals(0f, v[72 * 7 + 6], 0f);
        assertEquals("LOAD_FAILED FileNotFoundException: flutter_assets/assets/models/none.gltf", replies.get(1));
        assertEquals("BAD_ARGS assetKey is required", replies.get(2));
    }
}
