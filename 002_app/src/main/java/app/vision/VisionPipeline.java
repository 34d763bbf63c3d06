/*
 * Holds the state of a vision pipeline that feeds four sectors (rear, left, right, front). Each
 * sector is fed either by its own camera or by a shared pano texture, and frames reach native code
 * through nativeHandle. start takes the shared "vision" resource lock, creates a GL HandlerThread
 * and posts VisionLifecycleTask kind 1 to it. Frames later arrive through dispatchFrame, which
 * posts a RenderTask to that same handler. Cameras are reached by reflection on a class and
 * methods named through GltfLoader.lookupString. inputSize picks a round-robin or 2x2-grid input
 * strategy.
 */
package app.vision;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class VisionPipeline {
    /**
     * The order here fixes the index used by every per-sector array: 0 rear, 1 left, 2 right, 3
     * front.
     */
    public static final String[] SECTOR_NAMES = {"rear", "left", "right", "front"};

    /**
     * Together with SECTOR_ROWS, gives each sector's (column, row) cell in a 2x2 layout: rear
     * (0,1), left (1,1), right (0,0), front (1,0).
     */
    public static final int[] SECTOR_COLUMNS = {0, 1, 0, 1};

    public static final int[] SECTOR_ROWS = {1, 1, 0, 0};

    /**
     * The crop sent to uCrop when a sector samples the pano texture: four equal horizontal strips
     * over the full height, e.g. rear uses 0 to 0.25.
     */
    public static final float[][] SECTOR_VIEWPORTS = {new float[]{0.0f, 0.0f, 0.25f, 1.0f}, new float[]{0.25f, 0.0f, 0.5f, 1.0f}, new float[]{0.5f, 0.0f, 0.75f, 1.0f}, new float[]{0.75f, 0.0f, 1.0f, 1.0f}};

    /**
     * A full-screen quad as four x, y, u, v vertices, with clip-space corners mapped to texture
     * corners 0 and 1.
     */
    public static final float[] QUAD_VERTICES = {-1.0f, -1.0f, 0.0f, 0.0f, 1.0f, -1.0f, 1.0f, 0.0f, -1.0f, 1.0f, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f};

    /**
     * True only when inputSize is below 640.
     */
    public final boolean roundRobin;

    public final int inputSize;

    public volatile int frameRate;

    public final ExecutorService executor;

    public volatile int[] sectorCameras;

    public HandlerThread glThread;

    public Handler glHandler;

    public EGLDisplay eglDisplay;

    public EGLContext eglContext;

    public EGLSurface eglSurface;

    public int vertexCountLocation;

    public int positionLocation;

    public int uvLocation;

    public FloatBuffer quadBuffer;

    public int lensProgram;

    public int lensPositionLocation;

    public int lensCenterLocation;

    public int texMatrixLocation;

    public int cropLocation;

    public int subviewSizeLocation;

    /**
     * Scratch matrix that bindSectorTexture overwrites with each SurfaceTexture transform before
     * uploading it.
     */
    public final float[] texMatrix;

    public final long nativeHandle;

    public int externalTextureId;

    public final int[] textureIds;

    public final SurfaceTexture[] surfaceTextures;

    public SurfaceTexture previewTexture;

    public final Surface[] surfaces;

    public Surface previewSurface;

    public final Object[] frameSources;

    public final boolean[] sectorReady;

    public final int[] sectorWidths;

    public final int[] sectorHeights;

    public volatile boolean running;

    public long lastFrameNs;

    public Object cameraHandle;

    public volatile int panoWidth;

    public volatile int panoHeight;

    public volatile boolean processing;

    public volatile boolean firstFrameSeen;

    public volatile boolean active;

    public volatile int sampleStep;

    public int mode;

    public ByteBuffer outputBuffer;

    public boolean started;

    public volatile boolean released;

    /** The panorama camera for the sectors that have no camera of their own; -1 for none. */
    public volatile int panoCameraId = -1;

    /**
     * Tries three ways to load the camera class: Class.forName, then the system class loader, then
     * Class.forName again after invoking a loader method. That method is named by lookupString(12)
     * and takes lookupString(2). Returns null if all three fail.
     */
    public static Class loadCameraClass() {
        String className = GltfLoader.lookupString(0);
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            try {
                return ClassLoader.getSystemClassLoader().loadClass(className);
            } catch (Throwable e1) {
                try {
                    ClassLoader classLoader = VisionPipeline.class.getClassLoader();
                    try {
                        // A failure of this call is only logged, and the last forName is still
                        // attempted.
                        classLoader.getClass().getMethod(GltfLoader.lookupString(12), String.class).invoke(classLoader, GltfLoader.lookupString(2));
                    } catch (Throwable e2) {
                        Logger.warn("TalbevoVisionPipeline", "addDexPath unavailable: " + e2.getMessage());
                    }
                    return Class.forName(className);
                } catch (Throwable e3) {
                    Logger.warn("TalbevoVisionPipeline", "All camera-class load attempts failed: " + e3.getMessage());
                    return null;
                }
            }
        }
    }

    /**
     * Stops and then closes the camera via reflection; each step has its own try, so a failing
     * stop still lets close run.
     */
    public static void stopCamera(Object camera, Class cameraClass) {
        try {
            Method stopMethod = cameraClass.getDeclaredMethod(GltfLoader.lookupString(6), new Class[0]);
            stopMethod.setAccessible(true);
            stopMethod.invoke(camera, new Object[0]);
        } catch (Exception e) {
            Formatter.logError(e, new StringBuilder("stopPreview failed: "), "TalbevoVisionPipeline");
        }
        try {
            Method closeMethod = cameraClass.getDeclaredMethod(GltfLoader.lookupString(7), new Class[0]);
            closeMethod.setAccessible(true);
            closeMethod.invoke(camera, new Object[0]);
        } catch (Exception e) {
            Formatter.logError(e, new StringBuilder("close failed: "), "TalbevoVisionPipeline");
        }
    }

    /**
     * Creates and binds an external OES texture with linear filtering and edge clamping; the
     * caller's thread needs a current GL context.
     */
    public static int createExternalTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    public VisionPipeline(long nativeHandle, int inputSize) {
        boolean roundRobin = true;
        this.eglDisplay = EGL14.EGL_NO_DISPLAY;
        this.eglContext = EGL14.EGL_NO_CONTEXT;
        this.eglSurface = EGL14.EGL_NO_SURFACE;
        this.texMatrix = new float[16];
        this.sampleStep = 1;
        this.running = true;
        this.panoWidth = 5120;
        this.panoHeight = 960;
        this.active = true;
        this.frameRate = 15;
        this.textureIds = new int[4];
        this.surfaceTextures = new SurfaceTexture[4];
        this.surfaces = new Surface[4];
        this.frameSources = new Object[4];
        this.sectorReady = new boolean[4];
        this.sectorWidths = new int[4];
        this.sectorHeights = new int[4];
        this.executor = Executors.newSingleThreadExecutor();
        this.nativeHandle = nativeHandle;
        this.inputSize = inputSize;
        if (inputSize >= 640) {
            roundRobin = false;
        }
        this.roundRobin = roundRobin;
        Logger.info("TalbevoVisionPipeline", "input strategy: " + (roundRobin ? Formatter.join(inputSize, "round-robin (inputSize=", " < 640)") : Formatter.join(inputSize, "2x2 grid (inputSize=", ")")));
    }

    /**
     * Returns the started camera object, or null if the surface is null, the class is missing,
     * open reports false, no surface mode is accepted, start fails or any other exception occurs.
     */
    public static Object openCamera(int cameraId, Surface surface) {
        Object camera;
        if (surface == null) {
            return null;
        }
        try {
            Class cameraClass = loadCameraClass();
            if (cameraClass == null) {
                Logger.warn("TalbevoVisionPipeline", "AVMCamera class not found — camera API unavailable");
                return null;
            }
            try {
                // First tries an int constructor plus an instance open method. If either is
                // missing, a static method of the same name that takes the camera id is used as a
                // factory.
                Constructor declaredConstructor = cameraClass.getDeclaredConstructor(Integer.TYPE);
                declaredConstructor.setAccessible(true);
                camera = declaredConstructor.newInstance(Integer.valueOf(cameraId));
                Method openMethod = cameraClass.getDeclaredMethod(GltfLoader.lookupString(3), new Class[0]);
                openMethod.setAccessible(true);
                Object opened = openMethod.invoke(camera, new Object[0]);
                // Only an explicit Boolean false counts as failure; a void or non-Boolean result
                // passes.
                if ((opened instanceof Boolean) && !((Boolean) opened).booleanValue()) {
                    Logger.warn("TalbevoVisionPipeline", "camera open() returned false for cameraId=" + cameraId);
                    return null;
                }
            } catch (NoSuchMethodException e) {
                Method factoryMethod = cameraClass.getDeclaredMethod(GltfLoader.lookupString(3), Integer.TYPE);
                factoryMethod.setAccessible(true);
                camera = factoryMethod.invoke(null, Integer.valueOf(cameraId));
            }
            if (camera == null) {
                Logger.warn("TalbevoVisionPipeline", "Failed to create camera for cameraId=" + cameraId);
                return null;
            }
            try {
                Method fpsMethod = cameraClass.getDeclaredMethod(GltfLoader.lookupString(8), Integer.TYPE);
                fpsMethod.setAccessible(true);
                // Requests 25 fps; a failure here is logged and opening goes on.
                fpsMethod.invoke(camera, 25);
            } catch (Exception e) {
                Logger.warn("TalbevoVisionPipeline", "setCameraFps failed (non-fatal): " + e.getMessage());
            }
            Method addSurfaceMethod = cameraClass.getDeclaredMethod(GltfLoader.lookupString(4), Surface.class, Integer.TYPE);
            addSurfaceMethod.setAccessible(true);
            int surfaceMode = 0;
            // Tries surface modes 0 to 3 in order and stops at the first that adds the surface
            // without throwing; e.g. if mode 0 throws and mode 1 succeeds, preview starts in mode
            // 1.
            while (surfaceMode <= 3) {
                try {
                    addSurfaceMethod.invoke(camera, surface, Integer.valueOf(surfaceMode));
                } catch (Exception e) {
                    Logger.warn("TalbevoVisionPipeline", "addPreviewSurface mode=" + surfaceMode + " failed: " + e.getMessage());
                    surfaceMode++;
                    continue;
                }
                try {
                    Method startMethod = cameraClass.getDeclaredMethod(GltfLoader.lookupString(5), new Class[0]);
                    startMethod.setAccessible(true);
                    startMethod.invoke(camera, new Object[0]);
                } catch (Exception e) {
                    Logger.warn("TalbevoVisionPipeline", "startPreview failed: " + e.getMessage());
                    stopCamera(camera, cameraClass);
                    return null;
                }
                Logger.info("TalbevoVisionPipeline", "Vision camera started for cameraId=" + cameraId + " — waiting for first frame");
                return camera;
            }
            // No mode was accepted, so the created camera is stopped and closed before returning
            // null.
            stopCamera(camera, cameraClass);
            return null;
        } catch (Exception e) {
            Formatter.logError(e, Formatter.joinBuilder(cameraId, "openCamera failed for cameraId=", ": "), "TalbevoVisionPipeline");
            return null;
        }
    }

    /**
     * An assigned sector samples its own texture with a full 0..1 crop; otherwise the pano texture
     * is used with that sector's strip. If neither texture exists, only texture unit 0 is
     * selected.
     */
    public final void bindSectorTexture(int i) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        if (isSectorAssigned(i) && this.surfaceTextures[i] != null) {
            this.surfaceTextures[i].getTransformMatrix(this.texMatrix);
            GLES20.glUniformMatrix4fv(this.texMatrixLocation, 1, false, this.texMatrix, 0);
            GLES20.glUniform4f(this.cropLocation, 0.0f, 0.0f, 1.0f, 1.0f);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, this.textureIds[i]);
            return;
        }
        if (this.previewTexture != null) {
            this.previewTexture.getTransformMatrix(this.texMatrix);
            GLES20.glUniformMatrix4fv(this.texMatrixLocation, 1, false, this.texMatrix, 0);
            float[] crop = SECTOR_VIEWPORTS[i];
            GLES20.glUniform4f(this.cropLocation, crop[0], crop[1], crop[2], crop[3]);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, this.externalTextureId);
        }
    }

    /**
     * Scales value by the sector's height/width, falling back to 1280x960 for unassigned or
     * unsized sectors; e.g. value 640 gives round(640 × 960 / 1280) = 480.
     */
    public final int scaleForSector(int i, int value) {
        int width;
        int height;
        if (!isSectorAssigned(i) || (width = this.sectorWidths[i]) <= 0 || (height = this.sectorHeights[i]) <= 0) {
            width = 1280;
            height = 960;
        }
        return Math.round((float) value * height / width);
    }

    /**
     * Ignored once the pipeline is released or before start has created glHandler; otherwise
     * rendering for sector i is handed to the GL thread.
     */
    public final void dispatchFrame(int i) {
        Handler handler;
        if (this.released || (handler = this.glHandler) == null) {
            return;
        }
        if (!this.firstFrameSeen) {
            this.firstFrameSeen = true;
            Logger.info("TalbevoVisionPipeline", "First vision frame received — camera confirmed open");
        }
        handler.post(new RenderTask(this, i, 0));
    }

    /**
     * A null array means no sector has its own camera; a negative entry means that sector falls
     * back to the pano.
     */
    public final boolean isSectorAssigned(int i) {
        int[] cameras = this.sectorCameras;
        return cameras != null && cameras[i] >= 0;
    }

    /**
     * Stores the array as given, without copying it; the log line is written once, and only if at
     * least one entry is a real camera id.
     */
    public final void setSectorCameras(int[] cameras) {
        this.sectorCameras = cameras;
        for (int cameraId : cameras) {
            if (cameraId >= 0) {
                Logger.info("TalbevoVisionPipeline", "per-sector camera assignment " + Arrays.toString(cameras) + " as " + Arrays.toString(SECTOR_NAMES) + " (assigned sectors use their own camera, auto sectors use the pano)");
                return;
            }
        }
    }

    /**
     * Does nothing if the pipeline is released. If another owner holds the "vision" lock, it logs
     * that owner and returns without starting, and nothing here retries.
     */
    public final void start() {
        if (this.released) {
            return;
        }
        if (!ResourceLock.tryAcquire("vision")) {
            Logger.warn("TalbevoVisionPipeline", "AVM camera busy (owner=" + ResourceLock.owner.get() + "); vision start deferred");
            return;
        }
        // GL setup then runs on this new thread through VisionLifecycleTask kind 1.
        this.glThread = new HandlerThread("TalbevoVisionGL");
        this.glThread.start();
        this.glHandler = new Handler(this.glThread.getLooper());
        this.glHandler.post(new VisionLifecycleTask(this, 1));
    }
}
