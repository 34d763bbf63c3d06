// Stand-in for Flutter's TextureRegistry.SurfaceTextureEntry (R8 name k_2): texture id a, wrapper b.
package io.flutter.embedding.engine.renderer;

import android.graphics.SurfaceTexture;

public class k_2 {
    public final long a;
    public final SurfaceTextureWrapper b;
    private final n_2 registry;

    k_2(n_2 registry, long id) {
        this.registry = registry;
        this.a = id;
        this.b = new SurfaceTextureWrapper(new SurfaceTexture((int) id));
    }

    public void release() {
        if (registry.textures.remove(a) != null) b.surfaceTexture().release();
    }
}
