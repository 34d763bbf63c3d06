/*
 * Carries a size and an op code to the renderer's GL thread and acts on the renderer's fields
 * directly. surface and surfaceTexture are read under renderer.lock, while eglWindowSurface,
 * listener and released are used without it.
 */
package app.vision;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.view.Surface;

/**
 * Runs on the renderer's GL thread: op 0 initialises GL and hands the
 * resulting input surface to the main thread, any other op resizes the
 * input buffer.
 */
public final class EmbedGlSetupTask implements Runnable {

    public final int op;
    public final EmbedGlRenderer renderer;
    public final int width;
    public final int height;

    public EmbedGlSetupTask(EmbedGlRenderer renderer, int width, int height, int op) {
        this.op = op;
        this.renderer = renderer;
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {
        switch (op) {
            case 0: {
                // Stays null when initGl throws, and SurfaceUpdateTask treats a null surface as a
                // failed init and releases the renderer.
                Surface surface = null;
                try {
                    renderer.initGl(width, height);

                    synchronized (renderer.lock) {
                        surface = renderer.surface;
                    }
                } catch (RuntimeException e) {
                    Logger.error("TalbevoEmbedGl", "GL init failed", e);
                    // Makes GlFrameTask's draw op return without touching GL.
                    renderer.released = true;
                }
                // Posted on success and failure alike, so whenever a listener is set the main
                // thread learns the outcome.
                if (renderer.listener != null) {
                    renderer.mainHandler.post(new SurfaceUpdateTask(renderer, surface, 1));
                }
                break;
            }
            default: {
                synchronized (renderer.lock) {
                    SurfaceTexture st = renderer.surfaceTexture;
                    if (st != null) {
                        st.setDefaultBufferSize(width, height);
                    }
                }
                if (renderer.eglWindowSurface != EGL14.EGL_NO_SURFACE) {
                    renderer.rebindSurface();
                }
                break;
            }
        }
    }
}
