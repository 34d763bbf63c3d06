// Stand-in for Flutter's FlutterRenderer, the engine's TextureRegistry (R8 name n_2); e() = createSurfaceTexture.
package io.flutter.embedding.engine.renderer;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class n_2 {
    final ConcurrentHashMap<Long, k_2> textures = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(1);

    public k_2 e() {
        k_2 entry = new k_2(this, nextId.getAndIncrement());
        textures.put(entry.a, entry);
        return entry;
    }
}
