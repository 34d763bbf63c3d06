package app.vision;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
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

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The blind-spot camera pipeline: a platform camera feeds an external OES texture on its own GL
 * thread, which draws the side's crop, rotated and optionally mirrored, onto the output surface.
 */
public final class BlindSpotPipeline {
    /** Triangle-strip quads of x, y, u, v with the texture turned by 0, 90, 180 and 270 degrees. */
    public static final float[] QUAD_ROT0 = {-1f, -1f, 0f, 0f, 1f, -1f, 1f, 0f, -1f, 1f, 0f, 1f, 1f, 1f, 1f, 1f};
    public static final float[] QUAD_ROT90 = {-1f, -1f, 1f, 0f, 1f, -1f, 1f, 1f, -1f, 1f, 0f, 0f, 1f, 1f, 0f, 1f};
    public static final float[] QUAD_ROT180 = {-1f, -1f, 1f, 1f, 1f, -1f, 0f, 1f, -1f, 1f, 1f, 0f, 1f, 1f, 0f, 0f};
    public static final float[] QUAD_ROT270 = {-1f, -1f, 0f, 1f, 1f, -1f, 0f, 0f, -1f, 1f, 1f, 1f, 1f, 1f, 1f, 0f};

    public EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    public EGLConfig eglConfig;
    public EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    public EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    /** The EGL window surface over outputSurface, when one is set. */
    public EGLSurface windowSurface = EGL14.EGL_NO_SURFACE;
    public Surface outputSurface;
    public int lensProgram, lensPositionLocation, uvLocation, texMatrixLocation, cropLocation, lensCenterLocation, subviewSizeLocation;
    public int program, positionHandle, drawCount, cameraTextureId;
    public int outputWidth, outputHeight, sourceWidth, sourceHeight, rotation;
    public int cameraId;
    public boolean flipH;
    public FloatBuffer rot0Buffer, rot90Buffer, rot180Buffer, rot270Buffer;
    public FloatBuffer flippedRot0Buffer, flippedRot90Buffer, flippedRot180Buffer, flippedRot270Buffer;
    public FloatBuffer vertexBuffer;
    public volatile boolean roundedCorners, released, cameraOpen, awaitingFirstFrame, watchdogStarted;
    public SurfaceTexture cameraTexture;
    public Surface previewSurface;
    /** {x0, y0, x1, y1} of the source canvas that is shown. */
    public float[] cropRect;
    /** Lens centre and sub-view size handed to the program. */
    public float[] lensCenter, subviewSize;
    public final float[] texMatrix = new float[16];
    /** Set while a camera reopen is queued; GlInitTask clears it. */
    public final AtomicBoolean reopenQueued = new AtomicBoolean(false);
    public HandlerThread glThread;
    public volatile Handler glHandler;
    public volatile long lastFrameTime;
    /** Watchdog ticks without a frame; every frame resets it. */
    public volatile int ticksWithoutFrame;
    public Thread workerThread;
    public CameraDevice cameraDevice;
    public CameraCaptureSession captureSession;

    public BlindSpotPipeline() {
    }

    public static int compileProgram(String vertexSource, String fragmentSource) {
        return GlSetupTask.linkProgram(vertexSource, fragmentSource);
    }

    /** A direct buffer of the quad with its texture mirrored horizontally (u becomes 1 - u). */
    public static FloatBuffer mirroredBuffer(float[] quad) {
        float[] mirrored = quad.clone();
        for (int i = 2; i < mirrored.length; i += 4) mirrored[i] = 1f - mirrored[i];
        FloatBuffer buffer = ByteBuffer.allocateDirect(mirrored.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(mirrored);
        buffer.position(0);
        return buffer;
    }

    /**
     * Starts the GL thread and builds the pipeline there for camera camId: outputW x outputH is the
     * output, canvasW x canvasH the camera's frame, crop the part shown, lensCenter/subviewSize the
     * lens centre and sub-view size, rotDeg and flipH how it is turned.
     */
    public final void start(int camId, int outputW, int outputH, int canvasW, int canvasH, float[] crop,
                            float[] lensCenter, float[] subviewSize, int rotDeg, boolean flipH) {
        if (released) return;
        this.cameraId = camId;
        this.outputWidth = outputW;
        this.outputHeight = outputH;
        this.sourceWidth = canvasW;
        this.sourceHeight = canvasH;
        this.cropRect = crop;
        this.lensCenter = lensCenter;
        this.subviewSize = subviewSize;
        this.rotation = rotDeg;
        this.flipH = flipH;
        this.awaitingFirstFrame = true;
        glThread = new HandlerThread("TalbevoBlindSpotGL");
        glThread.start();
        glHandler = new Handler(glThread.getLooper());
        glHandler.post(new BsPipelineTask(this, 0));
    }

    /** Hands the output surface (or null to detach it) to the GL thread. */
    public final void setOutputSurfaceAsync(Surface surface) {
        Handler handler = glHandler;
        if (released || handler == null) return;
        outputSurface = surface;
        handler.post(new BsPipelineTask(this, 3));
    }

    /** Closes the camera and tears the GL thread down; the pipeline can't be started again. */
    public final void stop() {
        released = true;
        Handler handler = glHandler;
        glHandler = null;
        if (workerThread != null) workerThread.interrupt();
        if (handler != null) {
            handler.post(new BsPipelineTask(this, 4));
            glThread.quitSafely();
        }
    }

    /** Opens the platform camera cameraId into previewSurface; the callbacks run on the GL thread. */
    public final void openCamera(int cameraId) {
        this.cameraId = cameraId;
        CameraManager manager = AvmCameraDiscovery.cameraManager();
        if (manager == null || previewSurface == null) {
            Logger.warn("TalbevoBSPipeline", "openCamera(" + cameraId + "): no camera service or surface");
            return;
        }
        try {
            manager.openCamera(String.valueOf(cameraId), new BsCameraCallback(this), glHandler);
        } catch (Exception e) {
            Logger.warn("TalbevoBSPipeline", "openCamera(" + cameraId + ") failed: " + e.getMessage());
        }
    }

    public final void closeCamera() {
        cameraOpen = false;
        if (captureSession != null) {
            try { captureSession.close(); } catch (Exception ignored) { }
            captureSession = null;
        }
        if (cameraDevice != null) {
            try { cameraDevice.close(); } catch (Exception ignored) { }
            cameraDevice = null;
        }
    }

    /** The quad for the current rotation and flip. */
    public final FloatBuffer quadBuffer() {
        switch (rotation) {
            case 90: return flipH ? flippedRot90Buffer : rot90Buffer;
            case 180: return flipH ? flippedRot180Buffer : rot180Buffer;
            case 270: return flipH ? flippedRot270Buffer : rot270Buffer;
            default: return flipH ? flippedRot0Buffer : rot0Buffer;
        }
    }

    public final void drawFrame() {
        GLES20.glViewport(0, 0, outputWidth, outputHeight);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(lensProgram);
        FloatBuffer quad = quadBuffer();
        quad.position(0);
        GLES20.glEnableVertexAttribArray(lensPositionLocation);
        GLES20.glVertexAttribPointer(lensPositionLocation, 2, GLES20.GL_FLOAT, false, 16, quad);
        quad.position(2);
        GLES20.glEnableVertexAttribArray(uvLocation);
        GLES20.glVertexAttribPointer(uvLocation, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glUniformMatrix4fv(texMatrixLocation, 1, false, texMatrix, 0);
        GLES20.glUniform4f(cropLocation, cropRect[0], cropRect[1], cropRect[2], cropRect[3]);
        GLES20.glUniform2f(lensCenterLocation, lensCenter[0], lensCenter[1]);
        GLES20.glUniform2f(subviewSizeLocation, subviewSize[0], subviewSize[1]);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTextureId);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // The rounded-corner mask, when GlInitTask built it.
        if (roundedCorners && program != 0 && vertexBuffer != null) {
            GLES20.glUseProgram(program);
            vertexBuffer.position(0);
            GLES20.glEnableVertexAttribArray(positionHandle);
            GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, drawCount);
        }
    }
}
