package app.vision;

import java.util.ArrayList;
import java.util.List;

/** Runtime data shared by the vision renderers. */
public final class AppRuntime {

    /** A parsed glTF scene: its mesh nodes in world space and their bounds. */
    public static final class GltfModel {
        public final List<ModelNode> nodes = new ArrayList<>();
        public final float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        public final float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
    }
}
