package app.vision;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.GLES20;
import android.view.Surface;

import com.aldalin.talbevo.bridges.TalbevoVisionNative;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Lifecycle steps of a VisionPipeline: kind 0 destroys the native session (executor), 1 builds the
 * GL state and opens the cameras (GL thread), 2 closes the cameras and tears GL down (GL thread).
 */
public final class VisionLifecycleTask implements Runnable {
    public final VisionPipeline pipeline;
    public final int kind;

    public VisionLifecycleTask(VisionPipeline pipeline, int kind) {
        this.pipeline = pipeline;
        this.kind = kind;
    }

    @Override
    public void run() {
        VisionPipeline p = pipeline;
        switch (kind) {
            case 0:
                if (p.nativeHandle > 0L) TalbevoVisionNative.nativeDestroy(p.nativeHandle);
                return;
            case 1:
                try {
                    initGl(p);
                } catch (RuntimeException e) {
                    // Without GL there is nothing to feed the native pass; the camera is given back.
                    Logger.warn("TalbevoVisionPipeline", "GL init failed: " + e.getMessage());
                    ResourceLock.release("vision");
                }
                return;
            default:
                teardown(p);
        }
    }

    public static void initGl(VisionPipeline p) {
        p.eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(p.eglDisplay, version, 0, version, 1);
        EGLConfig[] configs = new EGLConfig[1];
        EGL14.eglChooseConfig(p.eglDisplay, new int[]{EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_NONE}, 0, configs, 0, 1, new int[1], 0);
        p.eglContext = EGL14.eglCreateContext(p.eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        p.eglSurface = EGL14.eglCreatePbufferSurface(p.eglDisplay, configs[0],
                new int[]{EGL14.EGL_WIDTH, p.inputSize, EGL14.EGL_HEIGHT, p.inputSize, EGL14.EGL_NONE}, 0);
        EGL14.eglMakeCurrent(p.eglDisplay, p.eglSurface, p.eglSurface, p.eglContext);
        // The lens program is the blind-spot camera program (sources from the hidden store).
        p.lensProgram = BlindSpotPipeline.compileProgram(EncryptedStrings.lookupName(9), EncryptedStrings.lookupName(10));
        p.lensPositionLocation = GLES20.glGetAttribLocation(p.lensProgram, "aPos");
        p.uvLocation = GLES20.glGetAttribLocation(p.lensProgram, "aUV");
        p.texMatrixLocation = GLES20.glGetUniformLocation(p.lensProgram, "uTexMatrix");
        p.cropLocation = GLES20.glGetUniformLocation(p.lensProgram, "uCrop");
        p.lensCenterLocation = GLES20.glGetUniformLocation(p.lensProgram, "uLensCenter");
        p.subviewSizeLocation = GLES20.glGetUniformLocation(p.lensProgram, "uSubviewSize");
        p.quadBuffer = ByteBuffer.allocateDirect(VisionPipeline.QUAD_VERTICES.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer().put(VisionPipeline.QUAD_VERTICES);
        p.quadBuffer.position(0);
        p.outputBuffer = ByteBuffer.allocateDirect(p.inputSize * p.inputSize * 4).order(ByteOrder.nativeOrder());

        boolean needsPano = false;
        for (int i = 0; i < 4; i++) {
            if (!p.isSectorAssigned(i)) { needsPano = true; continue; }
            p.textureIds[i] = VisionPipeline.createExternalTexture();
            p.surfaceTextures[i] = new SurfaceTexture(p.textureIds[i]);
            p.surfaceTextures[i].setDefaultBufferSize(1280, 960);
            p.surfaceTextures[i].setOnFrameAvailableListener(new FrameAvailableListener(3, p));
            p.surfaces[i] = new Surface(p.surfaceTextures[i]);
            p.frameSources[i] = VisionPipeline.openCamera(p.sectorCameras[i], p.surfaces[i]);
            p.sectorReady[i] = p.frameSources[i] != null;
        }
        if (needsPano && p.panoCameraId >= 0) {
            p.externalTextureId = VisionPipeline.createExternalTexture();
            p.previewTexture = new SurfaceTexture(p.externalTextureId);
            p.previewTexture.setDefaultBufferSize(p.panoWidth, p.panoHeight);
            p.previewTexture.setOnFrameAvailableListener(new FrameAvailableListener(3, p));
            p.previewSurface = new Surface(p.previewTexture);
            p.cameraHandle = VisionPipeline.openCamera(p.panoCameraId, p.previewSurface);
        }
        p.started = true;
    }

    public static void teardown(VisionPipeline p) {
        p.running = false;
        Class cameraClass = null;
        try { cameraClass = VisionPipeline.loadCameraClass(); } catch (RuntimeException ignored) { }
        for (int i = 0; i < 4; i++) {
            if (p.frameSources[i] != null && cameraClass != null) VisionPipeline.stopCamera(p.frameSources[i], cameraClass);
            p.frameSources[i] = null;
            if (p.surfaces[i] != null) { p.surfaces[i].release(); p.surfaces[i] = null; }
            if (p.surfaceTextures[i] != null) { p.surfaceTextures[i].release(); p.surfaceTextures[i] = null; }
        }
        if (p.cameraHandle != null && cameraClass != null) VisionPipeline.stopCamera(p.cameraHandle, cameraClass);
        p.cameraHandle = null;
        if (p.previewSurface != null) { p.previewSurface.release(); p.previewSurface = null; }
        if (p.previewTexture != null) { p.previewTexture.release(); p.previewTexture = null; }
        if (p.eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(p.eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (p.eglSurface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(p.eglDisplay, p.eglSurface);
            if (p.eglContext != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(p.eglDisplay, p.eglContext);
            EGL14.eglTerminate(p.eglDisplay);
            p.eglDisplay = EGL14.EGL_NO_DISPLAY;
        }
        Logger.info("TalbevoVisionPipeline", "GL teardown complete");
    }
}
