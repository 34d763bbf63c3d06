package app.vision;

import android.content.Context;
import android.content.res.AssetManager;
import android.opengl.Matrix;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The camera-name half: hidden strings of the AVM camera classes; see EncryptedStrings: no data, no
 * decoder. The model half: loads a glTF 2.0 model (JSON with its buffers embedded as base64 data or
 * beside it in the assets) into world-space mesh nodes.
 */
public final class GltfLoader {
    public static byte[] blob;
    public static String[] strings;

    public static void loadKeyHeader(Context context) {
        blob = EncryptedStrings.payloadOf(context);
    }

    public static void decryptStrings(byte[] key) {
        strings = EncryptedStrings.decrypt(blob, key);
    }

    public static String lookupString(int index) {
        return EncryptedStrings.lookup(strings, index);
    }

    /** {@code path} is the Flutter asset key of the model, under flutter_assets/ in the APK. */
    public static AppRuntime.GltfModel loadGltfModel(AssetManager assets, String path, int glTier)
            throws IOException, JSONException {
        String file = "flutter_assets/" + path;
        JSONObject gltf = new JSONObject(new String(readAsset(assets, file), StandardCharsets.UTF_8));
        JSONArray bufferList = gltf.getJSONArray("buffers");
        ByteBuffer[] buffers = new ByteBuffer[bufferList.length()];
        for (int i = 0; i < buffers.length; i++) {
            String uri = bufferList.getJSONObject(i).getString("uri");
            byte[] data = uri.startsWith("data:")
                    ? Base64.decode(uri.substring(uri.indexOf(',') + 1), Base64.DEFAULT)
                    : readAsset(assets, file.substring(0, file.lastIndexOf('/') + 1) + uri);
            buffers[i] = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        }
        AppRuntime.GltfModel model = new AppRuntime.GltfModel();
        JSONObject scene = gltf.getJSONArray("scenes").getJSONObject(gltf.optInt("scene", 0));
        float[] identity = new float[16];
        Matrix.setIdentityM(identity, 0);
        JSONArray roots = scene.getJSONArray("nodes");
        for (int i = 0; i < roots.length(); i++) {
            addNode(gltf, buffers, roots.getInt(i), identity, model);
        }
        if (model.nodes.isEmpty()) throw new JSONException("no meshes in " + path);
        return model;
    }

    static void addNode(JSONObject gltf, ByteBuffer[] buffers, int index, float[] parent,
                        AppRuntime.GltfModel model) throws JSONException {
        JSONObject node = gltf.getJSONArray("nodes").getJSONObject(index);
        float[] local = new float[16];
        JSONArray m = node.optJSONArray("matrix");
        if (m != null) {
            for (int i = 0; i < 16; i++) local[i] = (float) m.getDouble(i);
        } else {
            JSONArray t = node.optJSONArray("translation"), r = node.optJSONArray("rotation"),
                    s = node.optJSONArray("scale");
            float x = r == null ? 0f : (float) r.getDouble(0), y = r == null ? 0f : (float) r.getDouble(1),
                    z = r == null ? 0f : (float) r.getDouble(2), w = r == null ? 1f : (float) r.getDouble(3);
            float[] rot = {1 - 2 * (y * y + z * z), 2 * (x * y + z * w), 2 * (x * z - y * w), 0,
                    2 * (x * y - z * w), 1 - 2 * (x * x + z * z), 2 * (y * z + x * w), 0,
                    2 * (x * z + y * w), 2 * (y * z - x * w), 1 - 2 * (x * x + y * y), 0, 0, 0, 0, 1};
            for (int c = 0; c < 3; c++) {
                float sc = s == null ? 1f : (float) s.getDouble(c);
                for (int k = 0; k < 3; k++) rot[c * 4 + k] *= sc;
                rot[12 + c] = t == null ? 0f : (float) t.getDouble(c);
            }
            local = rot;
        }
        float[] world = new float[16];
        Matrix.multiplyMM(world, 0, parent, 0, local, 0);
        if (node.has("mesh")) {
            JSONObject mesh = gltf.getJSONArray("meshes").getJSONObject(node.getInt("mesh"));
            JSONArray prims = mesh.getJSONArray("primitives");
            for (int p = 0; p < prims.length(); p++) {
                model.nodes.add(readPrimitive(gltf, buffers, prims.getJSONObject(p),
                        node.optString("name", mesh.optString("name")), world, model));
            }
        }
        JSONArray children = node.optJSONArray("children");
        for (int i = 0; children != null && i < children.length(); i++) {
            addNode(gltf, buffers, children.getInt(i), world, model);
        }
    }

    static ModelNode readPrimitive(JSONObject gltf, ByteBuffer[] buffers, JSONObject prim, String name,
                                   float[] world, AppRuntime.GltfModel model) throws JSONException {
        JSONObject attributes = prim.getJSONObject("attributes");
        ModelNode node = new ModelNode();
        node.name = name;
        float[] pos = readAccessor(gltf, buffers, attributes.getInt("POSITION"));
        float[] nrm = attributes.has("NORMAL") ? readAccessor(gltf, buffers, attributes.getInt("NORMAL"))
                : new float[pos.length];
        int count = pos.length / 3;
        node.positions = new float[pos.length];
        node.normals = new float[pos.length];
        float[] in = new float[4], out = new float[4];
        for (int v = 0; v < count; v++) {
            for (int pass = 0; pass < 2; pass++) {
                float[] src = pass == 0 ? pos : nrm;
                in[0] = src[v * 3]; in[1] = src[v * 3 + 1]; in[2] = src[v * 3 + 2]; in[3] = 1 - pass;
                Matrix.multiplyMV(out, 0, world, 0, in, 0);
                System.arraycopy(out, 0, pass == 0 ? node.positions : node.normals, v * 3, 3);
            }
            for (int k = 0; k < 3; k++) {
                float c = node.positions[v * 3 + k];
                model.min[k] = Math.min(model.min[k], c);
                model.max[k] = Math.max(model.max[k], c);
                node.center[k] += c / count;
            }
        }
        if (prim.has("indices")) {
            float[] idx = readAccessor(gltf, buffers, prim.getInt("indices"));
            node.indices = new int[idx.length];
            for (int i = 0; i < idx.length; i++) node.indices[i] = (int) idx[i];
        } else {
            node.indices = new int[count];
            for (int i = 0; i < count; i++) node.indices[i] = i;
        }
        if (prim.has("material")) {
            JSONObject mat = gltf.getJSONArray("materials").getJSONObject(prim.getInt("material"));
            node.material = mat.optString("name", "");
            JSONObject pbr = mat.optJSONObject("pbrMetallicRoughness");
            JSONArray color = pbr == null ? null : pbr.optJSONArray("baseColorFactor");
            for (int k = 0; color != null && k < 4; k++) node.baseColor[k] = (float) color.getDouble(k);
            JSONArray emissive = mat.optJSONArray("emissiveFactor");
            for (int k = 0; emissive != null && k < 3; k++) node.emissive[k] = (float) emissive.getDouble(k);
            node.transparent = "BLEND".equals(mat.optString("alphaMode"));
        } else {
            node.material = "";
        }
        return node;
    }

    /** Reads an accessor's components as floats (indices included); normalized integers stay raw. */
    static float[] readAccessor(JSONObject gltf, ByteBuffer[] buffers, int index) throws JSONException {
        JSONObject acc = gltf.getJSONArray("accessors").getJSONObject(index);
        JSONObject view = gltf.getJSONArray("bufferViews").getJSONObject(acc.getInt("bufferView"));
        String type = acc.getString("type");
        int comps = "SCALAR".equals(type) ? 1 : "VEC2".equals(type) ? 2 : "VEC3".equals(type) ? 3 : 4;
        int componentType = acc.getInt("componentType");
        int size = componentType == 5126 || componentType == 5125 ? 4 : componentType == 5123 ? 2 : 1;
        int stride = view.optInt("byteStride", comps * size);
        int base = view.optInt("byteOffset", 0) + acc.optInt("byteOffset", 0);
        ByteBuffer buf = buffers[view.getInt("buffer")];
        int count = acc.getInt("count");
        float[] out = new float[count * comps];
        for (int i = 0; i < count; i++) {
            for (int c = 0; c < comps; c++) {
                int at = base + i * stride + c * size;
                out[i * comps + c] = componentType == 5126 ? buf.getFloat(at)
                        : componentType == 5125 ? (float) (buf.getInt(at) & 0xffffffffL)
                        : componentType == 5123 ? buf.getShort(at) & 0xffff : buf.get(at) & 0xff;
            }
        }
        return out;
    }

    static byte[] readAsset(AssetManager assets, String name) throws IOException {
        try (InputStream in = assets.open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) > 0; ) out.write(chunk, 0, n);
            return out.toByteArray();
        }
    }
}
