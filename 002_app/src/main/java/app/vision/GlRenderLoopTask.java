package app.vision;

import android.opengl.EGL14;
import android.opengl.GLES20;
import android.os.SystemClock;

/**
 * Runs on the blitter's GL thread: kind 0 tears the GL state down, kind 1 takes the newest input
 * frame and draws it, at most once per frame interval (frameIntervalMs; 0 draws every frame).
 */
public final class GlRenderLoopTask implements Runnable {
    public final SurfaceBlitter blitter;
    public final int kind;

    public GlRenderLoopTask(SurfaceBlitter blitter, int kind) {
        this.blitter = blitter;
        this.kind = kind;
    }

    @Override
    public void run() {
        SurfaceBlitter b = blitter;
        switch (kind) {
            case 0: {
                synchronized (b.lock) {
                    if (b.surface != null) { b.surface.release(); b.surface = null; }
                    if (b.texture != null) { b.texture.release(); b.texture = null; }
                    b.lock.notifyAll();
                }
                if (b.eglDisplay == null) return;
                if (b.textureId != 0) GLES20.glDeleteTextures(1, new int[]{b.textureId}, 0);
                if (b.program != 0) GLES20.glDeleteProgram(b.program);
                if (b.eglSurface != null && b.eglSurface != EGL14.EGL_NO_SURFACE) {
                    EGL14.eglDestroySurface(b.eglDisplay, b.eglSurface);
                }
                if (b.windowSurface != null) b.windowSurface.release();
                if (b.eglContext != null) EGL14.eglDestroyContext(b.eglDisplay, b.eglContext);
                EGL14.eglTerminate(b.eglDisplay);
                return;
            }
            default: {
                if (b.released || b.texture == null) return;
                EGL14.eglMakeCurrent(b.eglDisplay, b.eglSurface, b.eglSurface, b.eglContext);
                // The frame is always taken, so the producer never stalls; it is drawn only when
                // the interval has passed.
                b.texture.updateTexImage();
                long now = SystemClock.uptimeMillis();
                if (b.frameIntervalMs > 0 && now - b.lastTimestamp < b.frameIntervalMs) return;
                b.lastTimestamp = now;
                b.texture.getTransformMatrix(b.transformMatrix);
                b.drawFrame();
            }
        }
    }
}
