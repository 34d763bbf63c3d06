/*
 * Performs a window detach, a full teardown or one frame draw on the renderer's GL thread, reading
 * and writing the renderer's EGL and GL fields directly. surface, surfaceTexture and window are
 * touched only under renderer.lock, as in the other renderer tasks, while EGL and GL handles are
 * used without it. A frame copies the latest SurfaceTexture image into the window as a textured
 * quad.
 */
package app.vision;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.Buffer;

/**
 * Runs one operation on the renderer's GL thread: 0 detaches the window
 * surface, 1 tears down all GL state, anything else draws one frame.
 */
public final class GlFrameTask implements Runnable {

    public final int op;
    public final EmbedGlRenderer renderer;

    public GlFrameTask(EmbedGlRenderer renderer, int op) {
        this.op = op;
        this.renderer = renderer;
    }

    @Override
    public void run() {
        switch (op) {
            case 0: {
                // Switching the context to the pbuffer first leaves a current drawable after the
                // window surface is gone, so later GL work such as frame consumption still has
                // one.
                if (renderer.eglPbufferSurface != EGL14.EGL_NO_SURFACE) {
                    EGL14.eglMakeCurrent(renderer.eglDisplay, renderer.eglPbufferSurface,
                            renderer.eglPbufferSurface, renderer.eglContext);
                }
                if (renderer.eglWindowSurface != EGL14.EGL_NO_SURFACE) {
                    EGL14.eglDestroySurface(renderer.eglDisplay, renderer.eglWindowSurface);
                    renderer.eglWindowSurface = EGL14.EGL_NO_SURFACE;
                }
                synchronized (renderer.lock) {
                    // window is cleared under the same lock that SurfaceUpdateTask takes when
                    // setting it.
                    renderer.window = null;
                }
                break;
            }
            case 1: {
                // Teardown order: the Java surface objects go first, then the texture and program,
                // which GL can delete only while the context is alive, then the EGL surfaces and
                // the context, and finally the display they all belong to.
                synchronized (renderer.lock) {
                    if (renderer.surface != null) {
                        renderer.surface.release();
                        renderer.surface = null;
                    }
                    if (renderer.surfaceTexture != null) {
                        renderer.surfaceTexture.release();
                        renderer.surfaceTexture = null;
                    }
                }
                if (renderer.textureId != 0) {
                    GLES20.glDeleteTextures(1, new int[]{ renderer.textureId }, 0);
                    renderer.textureId = 0;
                }
                if (renderer.programId != 0) {
                    GLES20.glDeleteProgram(renderer.programId);
                    renderer.programId = 0;
                }
                if (renderer.eglWindowSurface != EGL14.EGL_NO_SURFACE) {
                    EGL14.eglDestroySurface(renderer.eglDisplay, renderer.eglWindowSurface);
                    renderer.eglWindowSurface = EGL14.EGL_NO_SURFACE;
                }
                if (renderer.eglPbufferSurface != EGL14.EGL_NO_SURFACE) {
                    EGL14.eglDestroySurface(renderer.eglDisplay, renderer.eglPbufferSurface);
                    renderer.eglPbufferSurface = EGL14.EGL_NO_SURFACE;
                }
                synchronized (renderer.lock) {
                    renderer.window = null;
                }
                if (renderer.eglContext != EGL14.EGL_NO_CONTEXT) {
                    EGL14.eglDestroyContext(renderer.eglDisplay, renderer.eglContext);
                    renderer.eglContext = EGL14.EGL_NO_CONTEXT;
                }
                if (renderer.eglDisplay != EGL14.EGL_NO_DISPLAY) {
                    EGL14.eglTerminate(renderer.eglDisplay);
                    renderer.eglDisplay = EGL14.EGL_NO_DISPLAY;
                }
                Logger.info("TalbevoEmbedGl", "GL teardown complete");
                break;
            }
            default: {
                // Set when GL init failed in EmbedGlSetupTask; no GL work is attempted then.
                if (renderer.released) {
                    return;
                }

                SurfaceTexture st;
                // Returns quietly once teardown has cleared surfaceTexture.
                synchronized (renderer.lock) {
                    st = renderer.surfaceTexture;
                    if (st == null) {
                        return;
                    }
                }
                if (renderer.eglWindowSurface == EGL14.EGL_NO_SURFACE) {
                    // No window attached: still consume the frame so the producer is not blocked
                    if (renderer.eglPbufferSurface != EGL14.EGL_NO_SURFACE) {
                        EGL14.eglMakeCurrent(renderer.eglDisplay, renderer.eglPbufferSurface,
                                renderer.eglPbufferSurface, renderer.eglContext);
                    }
                    st.updateTexImage();
                    return;
                }
                EGL14.eglMakeCurrent(renderer.eglDisplay, renderer.eglWindowSurface,
                        renderer.eglWindowSurface, renderer.eglContext);

                // updateTexImage latches the newest frame into textureId; the transform is read
                // after it because it belongs to that latched frame.
                st.updateTexImage();
                st.getTransformMatrix(renderer.texMatrix);

                // The window size is queried each frame into one-element arrays, so a resized
                // window needs no separate notice. A failed or zero query skips the draw, but the
                // frame was already consumed above.
                boolean ok1 = EGL14.eglQuerySurface(renderer.eglDisplay, renderer.eglWindowSurface,
                        EGL14.EGL_WIDTH, renderer.windowWidth, 0);
                boolean ok2 = EGL14.eglQuerySurface(renderer.eglDisplay, renderer.eglWindowSurface,
                        EGL14.EGL_HEIGHT, renderer.windowHeight, 0);
                if (!ok1 || !ok2 || renderer.windowWidth[0] <= 0 || renderer.windowHeight[0] <= 0) {
                    return;
                }
                GLES20.glViewport(0, 0, renderer.windowWidth[0], renderer.windowHeight[0]);
                GLES20.glUseProgram(renderer.programId);

                GLES20.glUniformMatrix4fv(renderer.uTexMatrixLocation, 1, false, renderer.texMatrix, 0);

                ((Buffer) renderer.vertexBuffer).position(0);
                GLES20.glEnableVertexAttribArray(renderer.aPosLocation);
                GLES20.glVertexAttribPointer(renderer.aPosLocation, 2, GLES20.GL_FLOAT,
                        false, 4 * 4, renderer.vertexBuffer);
                ((Buffer) renderer.vertexBuffer).position(2);
                GLES20.glEnableVertexAttribArray(renderer.aUvLocation);
                GLES20.glVertexAttribPointer(renderer.aUvLocation, 2, GLES20.GL_FLOAT,
                        false, 4 * 4, renderer.vertexBuffer);

                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, renderer.textureId);

                // Four vertices drawn as a triangle strip form one quad.
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

                // Presents the drawn frame on the window surface.
                EGL14.eglSwapBuffers(renderer.eglDisplay, renderer.eglWindowSurface);
                break;
            }
        }
    }
}
