package app.vision;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Runs on the blitter's GL thread: op 0 makes the EGL context, the blit program and the input
 * texture, and publishes its Surface; any other op resizes the buffers and rebinds the window.
 */
public final class GlSetupTask implements Runnable {

    public static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\nattribute vec4 aPos;\nattribute vec4 aUv;\nvarying vec2 vUv;\n"
            + "void main() {\n  gl_Position = aPos;\n  vUv = (uTexMatrix * aUv).xy;\n}\n";
    public static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\nprecision mediump float;\n"
            + "uniform samplerExternalOES uTex;\nvarying vec2 vUv;\n"
            + "void main() {\n  gl_FragColor = texture2D(uTex, vUv);\n}\n";

    public final SurfaceBlitter blitter;
    public final int width;
    public final int height;
    public final int op;

    public GlSetupTask(SurfaceBlitter blitter, int width, int height, int op) {
        this.blitter = blitter;
        this.width = width;
        this.height = height;
        this.op = op;
    }

    @Override
    public void run() {
        SurfaceBlitter b = blitter;
        if (b.released) return;
        switch (op) {
            case 0: {
                try {
                    b.eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
                    int[] version = new int[2];
                    EGL14.eglInitialize(b.eglDisplay, version, 0, version, 1);
                    int[] attribs = {
                            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                            EGL14.EGL_NONE,
                    };
                    EGLConfig[] configs = new EGLConfig[1];
                    int[] numConfigs = new int[1];
                    EGL14.eglChooseConfig(b.eglDisplay, attribs, 0, configs, 0, 1, numConfigs, 0);
                    b.eglContext = EGL14.eglCreateContext(b.eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                            new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
                    b.setupEglSurface();

                    b.program = linkProgram(VERTEX_SHADER, FRAGMENT_SHADER);
                    b.matrixUniform = GLES20.glGetUniformLocation(b.program, "uTexMatrix");
                    b.positionAttrib = GLES20.glGetAttribLocation(b.program, "aPos");
                    b.texCoordAttrib = GLES20.glGetAttribLocation(b.program, "aUv");
                    b.vertexBuffer = ByteBuffer.allocateDirect(SurfaceBlitter.QUAD_VERTICES.length * 4)
                            .order(ByteOrder.nativeOrder()).asFloatBuffer();
                    b.vertexBuffer.put(SurfaceBlitter.QUAD_VERTICES).position(0);

                    int[] tex = new int[1];
                    GLES20.glGenTextures(1, tex, 0);
                    b.textureId = tex[0];
                    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, b.textureId);
                    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                    SurfaceTexture texture = new SurfaceTexture(b.textureId);
                    texture.setDefaultBufferSize(width, height);
                    texture.setOnFrameAvailableListener(new FrameAvailableListener(2, b), b.glHandler);
                    Surface surface = new Surface(texture);
                    // awaitSurface waits on the lock for this Surface.
                    synchronized (b.lock) {
                        b.texture = texture;
                        b.surface = surface;
                        b.lock.notifyAll();
                    }
                } catch (RuntimeException e) {
                    Logger.error("TalbevoVdBlit", "GL init failed", e);
                }
                break;
            }
            default: {
                b.width = width;
                b.height = height;
                if (b.texture != null) b.texture.setDefaultBufferSize(width, height);
                b.inputTexture.setDefaultBufferSize(width, height);
                b.setupEglSurface();
                break;
            }
        }
    }

    public static int linkProgram(String vertexSource, String fragmentSource) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, vertexSource));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
        GLES20.glLinkProgram(program);
        return program;
    }

    public static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
