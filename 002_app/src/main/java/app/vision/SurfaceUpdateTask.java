package app.vision;

import android.view.Surface;

import app.obrilix.EmbedTarget;
import app.obrilix.HostSurfaceState;
import embed.EmbedHostView;

/**
 * Main-thread task: op 0 attaches a window surface to the renderer; any other
 * op completes embedding once GL init has produced the renderer's input surface
 * (or failed, in which case {@code surface} is null).
 */
public final class SurfaceUpdateTask implements Runnable {

    public final int op;
    public final EmbedGlRenderer renderer;
    public final Surface surface;

    public SurfaceUpdateTask(EmbedGlRenderer renderer, Surface surface, int op) {
        this.op = op;
        this.renderer = renderer;
        this.surface = surface;
    }

    @Override
    public void run() {
        if (op == 0) {
            synchronized (renderer.lock) {
                // Written under the lock, because the GL thread clears it.
                renderer.window = surface;
            }

            renderer.rebindSurface();
            return;
        } else {
            HostSurfaceState listener = renderer.listener;
            // listener is non-null here, because EmbedGlSetupTask posts this op only when it is set.
            EmbedHostView enclosing = listener.owner.host;
            EmbedTarget target = listener.target;
            String id = target.id;
            // Ignore results for targets that were replaced or released meanwhile
            if (enclosing.targets.get(id) != target) {
                return;
            }
            // The renderer was already released elsewhere.
            if (target.renderer == null) {
                return;
            }
            // A null surface means GL init failed.
            if (surface == null) {
                Logger.warn("TalbevoEmbedHost", "[" + id +
                        "] renderer GL init failed; releasing");
                target.renderer.release();
                target.renderer = null;
                return;
            }
            // Success is judged by target.virtualDisplay afterwards. Null means creation failed.
            enclosing.createVirtualDisplay(target, surface, listener.width, listener.height);
            if (target.virtualDisplay == null) {
                Logger.warn("TalbevoEmbedHost", "[" + id +
                        "] VD create failed; releasing renderer");
                target.renderer.release();
                target.renderer = null;
                return;
            }
            // A hidden target keeps its virtual display but with no surface. A failed detach is
            // only logged.
            if (!target.visible) {
                Logger.debug("TalbevoEmbedHost", "[" + id +
                        "] VD ready while hidden; detaching until shown");
                try {
                    target.virtualDisplay.setSurface(null);
                } catch (Exception e) {
                    Logger.warn("TalbevoEmbedHost", "[" + id
                            + "] detach-while-hidden failed", e);
                }
            }
            return;
        }
    }
}
