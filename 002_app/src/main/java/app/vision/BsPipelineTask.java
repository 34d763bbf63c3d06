package app.vision;

import android.opengl.EGL14;

/**
 * Work of a BlindSpotPipeline: kind 0 builds GL and opens the camera, 1 draws the newest frame, 2 is
 * the watchdog loop (its own thread) that reopens a camera whose frames stopped, 3 binds the
 * output surface, 4 closes the camera and tears GL down. All but 2 run on the GL thread.
 */
public final class BsPipelineTask implements Runnable {
    public final BlindSpotPipeline pipeline;
    public final int kind;

    public BsPipelineTask(BlindSpotPipeline pipeline, int kind) {
        this.pipeline = pipeline;
        this.kind = kind;
    }

    @Override
    public void run() {
        BlindSpotPipeline p = pipeline;
        switch (kind) {
            case 0:
                try {
                    new GlInitTask(p, p.cameraId, 0).run();
                } catch (RuntimeException e) {
                    // No program means no picture: the camera stays closed and the caller's verify
                    // step moves on to the next candidate.
                    Logger.warn("TalbevoBSPipeline", "GL init failed: " + e.getMessage());
                }
                return;
            case 1: {
                if (p.released || p.cameraTexture == null) return;
                if (p.windowSurface == EGL14.EGL_NO_SURFACE) {
                    // No output: the frame is still taken so the camera keeps streaming.
                    EGL14.eglMakeCurrent(p.eglDisplay, p.eglSurface, p.eglSurface, p.eglContext);
                    p.cameraTexture.updateTexImage();
                    return;
                }
                EGL14.eglMakeCurrent(p.eglDisplay, p.windowSurface, p.windowSurface, p.eglContext);
                p.cameraTexture.updateTexImage();
                p.cameraTexture.getTransformMatrix(p.texMatrix);
                p.drawFrame();
                EGL14.eglSwapBuffers(p.eglDisplay, p.windowSurface);
                return;
            }
            case 2:
                // Every 500 ms without a frame counts one tick; after 3 (1.5 s) the camera is
                // reopened once, until frames come back.
                while (!p.released) {
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (System.currentTimeMillis() - p.lastFrameTime < 500L) continue;
                    p.ticksWithoutFrame++;
                    android.os.Handler handler = p.glHandler;
                    if (p.ticksWithoutFrame >= 3 && handler != null && p.reopenQueued.compareAndSet(false, true)) {
                        Logger.warn("TalbevoBSPipeline", "no frame for 1.5s — reopening cameraId=" + p.cameraId);
                        p.ticksWithoutFrame = 0;
                        handler.post(new GlInitTask(p, p.cameraId, 1));
                    }
                }
                return;
            case 3:
                if (p.eglDisplay == EGL14.EGL_NO_DISPLAY) return;
                if (p.windowSurface != EGL14.EGL_NO_SURFACE) {
                    EGL14.eglMakeCurrent(p.eglDisplay, p.eglSurface, p.eglSurface, p.eglContext);
                    EGL14.eglDestroySurface(p.eglDisplay, p.windowSurface);
                    p.windowSurface = EGL14.EGL_NO_SURFACE;
                }
                if (p.outputSurface != null && p.outputSurface.isValid()) {
                    p.windowSurface = EGL14.eglCreateWindowSurface(p.eglDisplay, p.eglConfig, p.outputSurface, new int[]{EGL14.EGL_NONE}, 0);
                }
                return;
            default:
                p.closeCamera();
                if (p.previewSurface != null) { p.previewSurface.release(); p.previewSurface = null; }
                if (p.cameraTexture != null) { p.cameraTexture.release(); p.cameraTexture = null; }
                if (p.eglDisplay != EGL14.EGL_NO_DISPLAY) {
                    EGL14.eglMakeCurrent(p.eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                    if (p.windowSurface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(p.eglDisplay, p.windowSurface);
                    if (p.eglSurface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(p.eglDisplay, p.eglSurface);
                    if (p.eglContext != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(p.eglDisplay, p.eglContext);
                    EGL14.eglTerminate(p.eglDisplay);
                    p.eglDisplay = EGL14.EGL_NO_DISPLAY;
                }
                Logger.info("TalbevoBSPipeline", "stopped");
        }
    }
}
