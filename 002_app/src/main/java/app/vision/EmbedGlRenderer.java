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
import android.os.Looper;
import android.view.Surface;

import app.obrilix.HostSurfaceState;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Copies the frames of one embedded virtual display to its window on the main screen: the virtual
 * display draws into {@code surface} (an OES SurfaceTexture on this renderer's GL thread), and each
 * frame is drawn to the attached {@code window}. EmbedGlSetupTask, GlFrameTask and SurfaceUpdateTask do
 * the work.
 */
public final class EmbedGlRenderer {
    static final String VERTEX = "attribute vec2 aPos; attribute vec2 aUv; uniform mat4 uTexMatrix; varying vec2 vUv;\n"
            + "void main() { vUv = (uTexMatrix * vec4(aUv, 0.0, 1.0)).xy; gl_Position = vec4(aPos, 0.0, 1.0); }";
    static final String FRAGMENT = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float; uniform samplerExternalOES uTex; varying vec2 vUv;\n"
            + "void main() { gl_FragColor = texture2D(uTex, vUv); }";

    public final Object lock = new Object();
    public final Handler mainHandler;
    public final HostSurfaceState listener;
    public final HandlerThread glThread = new HandlerThread("TalbevoEmbedGl");
    public final Handler glHandler;
    public volatile boolean released;
    public Surface surface;
    public SurfaceTexture surfaceTexture;
    public Surface window;
    public EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    public EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    public EGLConfig eglConfig;
    public EGLSurface eglWindowSurface = EGL14.EGL_NO_SURFACE;
    public EGLSurface eglPbufferSurface = EGL14.EGL_NO_SURFACE;
    public int textureId, programId, aPosLocation, aUvLocation, uTexMatrixLocation;
    public final float[] texMatrix = new float[16];
    public final int[] windowWidth = new int[1], windowHeight = new int[1];
    /** One full-surface strip: x, y, u, v per corner. */
    public final FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder())
            .asFloatBuffer().put(new float[]{-1f, -1f, 0f, 0f, 1f, -1f, 1f, 0f, -1f, 1f, 0f, 1f, 1f, 1f, 1f, 1f});

    public EmbedGlRenderer(Handler mainHandler, HostSurfaceState listener, int width, int height) {
        this.mainHandler = mainHandler;
        this.listener = listener;
        glThread.start();
        glHandler = new Handler(glThread.getLooper());
        glHandler.post(new EmbedGlSetupTask(this, width, height, 0));
    }

    /** GL thread: EGL on a 1x1 pbuffer, the OES texture and the input Surface the display draws into. */
    public void initGl(int width, int height) {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            throw new RuntimeException("eglInitialize failed: " + EGL14.eglGetError());
        }
        EGLConfig[] configs = new EGLConfig[1];
        int[] found = new int[1];
        EGL14.eglChooseConfig(eglDisplay, new int[]{EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT | EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE},
                0, configs, 0, 1, found, 0);
        if (found[0] == 0) throw new RuntimeException("no EGL config");
        eglConfig = configs[0];
        eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig, EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        eglPbufferSurface = EGL14.eglCreatePbufferSurface(eglDisplay, eglConfig,
                new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
        if (eglContext == EGL14.EGL_NO_CONTEXT || !EGL14.eglMakeCurrent(eglDisplay, eglPbufferSurface,
                eglPbufferSurface, eglContext)) {
            throw new RuntimeException("EGL context failed: " + EGL14.eglGetError());
        }
        programId = HeadlightGlowRenderer.linkProgram(VERTEX, FRAGMENT, "embed");
        aPosLocation = GLES20.glGetAttribLocation(programId, "aPos");
        aUvLocation = GLES20.glGetAttribLocation(programId, "aUv");
        uTexMatrixLocation = GLES20.glGetUniformLocation(programId, "uTexMatrix");
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        textureId = ids[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        SurfaceTexture st = new SurfaceTexture(textureId);
        st.setDefaultBufferSize(width, height);
        st.setOnFrameAvailableListener(new FrameAvailableListener(1, this), glHandler);
        synchronized (lock) {
            surfaceTexture = st;
            surface = new Surface(st);
        }
        rebindSurface();
    }

    /** Makes the current {@code window} (or none) the target of the frames; runs on the GL thread. */
    public void rebindSurface() {
        if (Looper.myLooper() != glThread.getLooper()) {
            glHandler.post(this::rebindSurface);
            return;
        }
        if (released || eglDisplay == EGL14.EGL_NO_DISPLAY) return;
        Surface target;
        synchronized (lock) {
            target = window;
        }
        new GlFrameTask(this, 0).run();
        if (target == null) return;
        synchronized (lock) {
            window = target;
        }
        eglWindowSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, target, new int[]{EGL14.EGL_NONE}, 0);
        if (eglWindowSurface == null) eglWindowSurface = EGL14.EGL_NO_SURFACE;
        glHandler.post(new GlFrameTask(this, 2));
    }

    public void release() {
        if (released) return;
        released = true;
        glHandler.post(new GlFrameTask(this, 1));
        glThread.quitSafely();
    }
}
