/*
 * Renders an external OES texture as a full-screen quad on a dedicated GL thread, drawing onto a
 * window surface built over the given input SurfaceTexture. The constructor starts that thread and
 * queues setup on it. Other threads block in awaitSurface, which waits on the shared lock until
 * surface is set or the blitter is released. setupEglSurface must make its window surface current
 * before drawFrame can draw, and both rely on the GL thread's EGL state.
 */
package app.vision;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import java.nio.FloatBuffer;

/**
 * Draws an external OES texture as a full-screen quad onto a window surface created over the given
 * {@link SurfaceTexture}, with its own GL thread.
 */
public final class SurfaceBlitter {

    /**
     * Four interleaved vertices of x, y, u, v (16 bytes each), ordered bottom-left, bottom-right,
     * top-left, top-right so a four-vertex triangle strip covers the whole viewport.
     */
    public static final float[] QUAD_VERTICES = {
            -1f, -1f, 0f, 0f,
             1f, -1f, 1f, 0f,
            -1f,  1f, 0f, 1f,
             1f,  1f, 1f, 1f,
    };

    public final SurfaceTexture inputTexture;
    public final HandlerThread glThread;
    public final Handler glHandler;

    public volatile long frameIntervalMs;
    public int width, height;
    public SurfaceTexture texture;
    public Surface surface;
    public final Object lock = new Object();

    public EGLDisplay eglDisplay;
    public EGLContext eglContext;
    public EGLSurface eglSurface;
    public Surface windowSurface;
    public int textureId, program, matrixUniform, positionAttrib, texCoordAttrib;
    public final float[] transformMatrix = new float[16];
    public long lastTimestamp;
    public FloatBuffer vertexBuffer;

    public SurfaceBlitter(SurfaceTexture inputTexture, int width, int height, long frameIntervalMs) {
        this.inputTexture = inputTexture;
        this.width = width;
        this.height = height;
        this.frameIntervalMs = frameIntervalMs;
        glThread = new HandlerThread("TalbevoVdBlit");
        glThread.start();
        glHandler = new Handler(glThread.getLooper());
        glHandler.post(new GlSetupTask(this, width, height, 0));
    }

    /** Waits up to 3 s for the surface to be published; null on timeout or interruption. */
    public final Surface awaitSurface() {
        // The deadline is fixed once, so a wake-up without a surface waits only for the remaining
        // time rather than a fresh 3 s.
        final long deadline = System.currentTimeMillis() + 3000;
        synchronized (lock) {
            // Release also ends the wait, returning whatever surface holds, possibly null.
            while (surface == null && !released) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) return null;
                try { lock.wait(remaining); } catch (InterruptedException e) { return null; }
            }
            return surface;
        }
    }

    public volatile boolean released;

    public final void release() {
        released = true;
        // quitSafely still runs messages already queued, so this task is handled before the looper
        // stops.
        glHandler.post(new GlRenderLoopTask(this, 0));
        glThread.quitSafely();
    }

    public final void drawFrame() {
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(program);

        GLES20.glUniformMatrix4fv(matrixUniform, 1, false, transformMatrix, 0);

        vertexBuffer.position(0);
        GLES20.glEnableVertexAttribArray(positionAttrib);
        // A stride of 16 bytes is four floats, so each attribute skips over the other pair;
        // position(2) below shifts the texture coordinates to start at the first u.
        GLES20.glVertexAttribPointer(positionAttrib, 2, GLES20.GL_FLOAT, false, 16, vertexBuffer);
        vertexBuffer.position(2);
        GLES20.glEnableVertexAttribArray(texCoordAttrib);
        GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, 16, vertexBuffer);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Presents to the window surface made current in setupEglSurface, so the context must be
        // current on this thread.
        EGL14.eglSwapBuffers(eglDisplay, eglSurface);
    }

    /**
     * Destroys any earlier EGL surface and releases any earlier window surface before building new
     * ones, so repeated calls do not leave them open; eglDisplay and eglContext must already be
     * set.
     */
    public final void setupEglSurface() {
        if (eglSurface != null && eglSurface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
        }
        if (windowSurface != null) windowSurface.release();
        windowSurface = new Surface(inputTexture);

        int[] attribs = {
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_NONE,
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        EGL14.eglChooseConfig(eglDisplay, attribs, 0, configs, 0, 1, numConfigs, 0);

        int[] surfaceAttribs = {EGL14.EGL_NONE};
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], windowSurface, surfaceAttribs, 0);
        // Binds the context to the calling thread, so this must run on the thread that later calls
        // drawFrame.
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
    }
}
