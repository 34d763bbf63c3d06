package app.obrilix;

import android.content.res.AssetManager;
import android.os.Handler;

import io.flutter.plugin.common.MethodChannel;
import app.vision.AppRuntime;
import app.vision.GltfLoader;
import app.vision.Logger;
import app.vision.ModelNode;
import app.vision.VehicleRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * loadMesh of {@code talbevo_nav_mesh}: flattens the glTF car model into one mesh for the map's
 * 3D car layer (TalbevoNavModelLayer.add): 7 floats a vertex (x, y, z, r, g, b, body paint 1/0)
 * and triangle indices. Parts named by an interior keyword are left out, the forced dark glass
 * meshes are drawn near black, and the body paint materials and meshes take the layer's body tint.
 * The answer is posted on the main handler.
 */
public final class MeshLoader implements Runnable {
    static final float[] DARK_GLASS = {0.04f, 0.05f, 0.06f, 1f};

    public final AssetManager assets;
    public final String assetKey;
    public final List<String> bodyPaintNames, bodyPaintMeshNames, forcedDarkGlassMeshNames, interiorKeywords;
    public final Handler mainHandler;
    public final MethodChannel.Result result;

    public MeshLoader(AssetManager assets, String assetKey, List<String> bodyPaintNames,
                      List<String> bodyPaintMeshNames, List<String> forcedDarkGlassMeshNames,
                      List<String> interiorKeywords, Handler mainHandler, MethodChannel.Result result) {
        this.assets = assets;
        this.assetKey = assetKey;
        this.bodyPaintNames = bodyPaintNames;
        this.bodyPaintMeshNames = bodyPaintMeshNames;
        this.forcedDarkGlassMeshNames = forcedDarkGlassMeshNames;
        this.interiorKeywords = interiorKeywords;
        this.mainHandler = mainHandler;
        this.result = result;
    }

    static boolean named(List<String> names, String name) {
        for (String n : names) {
            if (VehicleRenderer.normalizeMaterialName(n).equals(VehicleRenderer.normalizeMaterialName(name))) return true;
        }
        return false;
    }

    @Override
    public void run() {
        HashMap<String, Object> mesh = new HashMap<>();
        try {
            AppRuntime.GltfModel model = GltfLoader.loadGltfModel(assets, assetKey, 0);
            List<ModelNode> kept = new ArrayList<>();
            int vertexCount = 0, indexCount = 0;
            for (ModelNode node : model.nodes) {
                String label = (node.name + " " + node.material).toLowerCase(Locale.ROOT);
                boolean interior = false;
                for (String keyword : interiorKeywords) {
                    interior |= !keyword.isEmpty() && label.contains(keyword.toLowerCase(Locale.ROOT));
                }
                if (!interior) {
                    kept.add(node);
                    vertexCount += node.positions.length / 3;
                    indexCount += node.indices.length;
                }
            }
            float[] vertices = new float[vertexCount * 7];
            int[] indices = new int[indexCount];
            int v = 0, i = 0;
            for (ModelNode node : kept) {
                boolean paint = named(bodyPaintNames, node.material) || named(bodyPaintMeshNames, node.name);
                float[] color = named(forcedDarkGlassMeshNames, node.name) ? DARK_GLASS : node.baseColor;
                for (int index : node.indices) indices[i++] = v + index;
                for (int p = 0; p < node.positions.length; p += 3, v++) {
                    System.arraycopy(node.positions, p, vertices, v * 7, 3);
                    System.arraycopy(color, 0, vertices, v * 7 + 3, 3);
                    vertices[v * 7 + 6] = paint ? 1f : 0f;
                }
            }
            mesh.put("vertices", vertices);
            mesh.put("indices", indices);
            mesh.put("vertexCount", vertexCount);
        } catch (Exception e) {
            Logger.warn("TalbevoNavMesh", "loadMesh " + assetKey + " failed", e);
            mainHandler.post(() -> result.error("LOAD_FAILED", e.getClass().getSimpleName() + ": " + e.getMessage(), null));
            return;
        }
        mainHandler.post(() -> result.success(mesh));
    }
}
