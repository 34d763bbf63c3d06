/*
 * Sets up or restarts the blind-spot camera path on the pipeline's GL thread, with kind choosing
 * the job. Kind 0 creates an ES 2 EGL context on a 1x1 pbuffer and compiles the lens shader,
 * caching its locations. It fills eight direct vertex buffers, the four rotations plain and
 * mirrored, and builds the rounded-corner overlay when requested. It then creates the external
 * camera texture, its SurfaceTexture and preview Surface, and opens the camera last. Any other
 * kind closes and reopens the camera unless the pipeline is released, and always clears
 * reopenQueued. The context is made current on the running thread, so later GL work for this
 * pipeline has to run on that same thread.
 */
package app.vision;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class GlInitTask implements Runnable {
    public final int kind;

    public final BlindSpotPipeline pipeline;

    public final int cameraId;

    public GlInitTask(BlindSpotPipeline pipeline, int cameraId, int kind) {
        this.kind = kind;
        this.pipeline = pipeline;
        this.cameraId = cameraId;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (kind) {
            case 0:
                pipeline.eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
                int[] version = new int[2];
                // version[0] and version[1] receive the major and minor EGL version.
                EGL14.eglInitialize(pipeline.eglDisplay, version, 0, version, 1);
                EGLConfig[] configs = new EGLConfig[1];
                // Requests RGBA8888 configs that support ES 2 and both pbuffer and window
                // surfaces; only the first match is kept in configs[0].
                EGL14.eglChooseConfig(pipeline.eglDisplay, new int[]{EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                        EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT | EGL14.EGL_WINDOW_BIT, EGL14.EGL_RED_SIZE, 8,
                        EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_NONE},
                        0, configs, 0, 1, new int[1], 0);
                pipeline.eglConfig = configs[0];
                pipeline.eglContext = EGL14.eglCreateContext(pipeline.eglDisplay, pipeline.eglConfig, EGL14.EGL_NO_CONTEXT, new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
                // A 1x1 pbuffer is enough to make the context current, so the shader, buffer and
                // texture calls below have a context on this thread.
                EGLSurface surface = EGL14.eglCreatePbufferSurface(pipeline.eglDisplay, pipeline.eglConfig, new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
                pipeline.eglSurface = surface;
                EGL14.eglMakeCurrent(pipeline.eglDisplay, surface, surface, pipeline.eglContext);
                // The attribute and uniform names queried below must exist in the sources from
                // EncryptedStrings entries 9 and 10; otherwise GL returns -1 for that location.
                int program = BlindSpotPipeline.compileProgram(EncryptedStrings.lookupName(9), EncryptedStrings.lookupName(10));
                pipeline.lensProgram = program;
                pipeline.lensPositionLocation = GLES20.glGetAttribLocation(program, "aPos");
                pipeline.uvLocation = GLES20.glGetAttribLocation(pipeline.lensProgram, "aUV");
                pipeline.texMatrixLocation = GLES20.glGetUniformLocation(pipeline.lensProgram, "uTexMatrix");
                pipeline.cropLocation = GLES20.glGetUniformLocation(pipeline.lensProgram, "uCrop");
                pipeline.lensCenterLocation = GLES20.glGetUniformLocation(pipeline.lensProgram, "uLensCenter");
                pipeline.subviewSizeLocation = GLES20.glGetUniformLocation(pipeline.lensProgram, "uSubviewSize");
                // Each quad buffer is 64 bytes, that is 16 floats; position(0) rewinds after put
                // so that readers start at the first float instead of the end.
                pipeline.rot0Buffer = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asFloatBuffer().put(BlindSpotPipeline.QUAD_ROT0);
                ((Buffer) pipeline.rot0Buffer).position(0);
                pipeline.rot90Buffer = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asFloatBuffer().put(BlindSpotPipeline.QUAD_ROT90);
                ((Buffer) pipeline.rot90Buffer).position(0);
                pipeline.rot180Buffer = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asFloatBuffer().put(BlindSpotPipeline.QUAD_ROT180);
                ((Buffer) pipeline.rot180Buffer).position(0);
                pipeline.rot270Buffer = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asFloatBuffer().put(BlindSpotPipeline.QUAD_ROT270);
                ((Buffer) pipeline.rot270Buffer).position(0);
                pipeline.flippedRot0Buffer = BlindSpotPipeline.mirroredBuffer(BlindSpotPipeline.QUAD_ROT0);
                pipeline.flippedRot90Buffer = BlindSpotPipeline.mirroredBuffer(BlindSpotPipeline.QUAD_ROT90);
                pipeline.flippedRot180Buffer = BlindSpotPipeline.mirroredBuffer(BlindSpotPipeline.QUAD_ROT180);
                pipeline.flippedRot270Buffer = BlindSpotPipeline.mirroredBuffer(BlindSpotPipeline.QUAD_ROT270);
                // The corner overlay is built only when roundedCorners is already set.
                if (pipeline.roundedCorners) {
                    int overlayProgram = BlindSpotPipeline.compileProgram(EncryptedStrings.lookupName(18), EncryptedStrings.lookupName(19));
                    pipeline.program = overlayProgram;
                    pipeline.positionHandle = GLES20.glGetAttribLocation(overlayProgram, "aPos");
                    // One 10-segment triangle fan per screen corner, 6 floats (3 vertices) per segment.
                    float[] corners = new float[240];
                    // Radius is 10% of the shorter output side, then divided by each side; for
                    // example, 1920x1080 gives radius 108, scaleX 0.05625 and scaleY 0.1.
                    float radius = Math.min(pipeline.outputWidth, pipeline.outputHeight) * 0.05f * 2.0f;
                    float scaleX = radius / pipeline.outputWidth;
                    float scaleY = radius / pipeline.outputHeight;
                    int offset = 0;
                    for (int corner = 0; corner < 4; corner++) {
                        // Corners 0 and 3 lie at x = -1 and corners 1 and 2 at x = +1; corners 0
                        // and 1 lie at y = -1 and corners 2 and 3 at y = +1, which covers all four
                        // clip-space corners.
                        float signX = (corner == 0 || corner == 3) ? -1.0f : 1.0f;
                        float signY = corner > 1 ? 1.0f : -1.0f;
                        float radiusX = signX * scaleX;
                        // The arc centre is moved inward from the screen corner by the radius on
                        // each axis, so the arc bends toward the centre of the screen.
                        float centerX = signX - radiusX;
                        float radiusY = signY * scaleY;
                        float centerY = signY - radiusY;
                        for (int step = 0; step < 10; step++) {
                            // Each step covers a tenth of a quarter turn, so the ten steps run
                            // from 0 to π/2.
                            double angle = (step * 1.5707963267948966d) / 10;
                            double nextAngle = (1.5707963267948966d * (step + 1)) / 10;
                            // Each triangle joins the screen corner to two neighbouring arc
                            // points, so the fan fills the region between the arc and the corner.
                            corners[offset] = signX;
                            corners[offset + 1] = signY;
                            corners[offset + 2] = (float) Math.cos(angle) * radiusX + centerX;
                            corners[offset + 3] = (float) Math.sin(angle) * radiusY + centerY;
                            corners[offset + 4] = (float) Math.cos(nextAngle) * radiusX + centerX;
                            corners[offset + 5] = (float) Math.sin(nextAngle) * radiusY + centerY;
                            offset += 6;
                        }
                    }
                    // 4 corners × 10 segments gives 40 triangles and 120 vertices, matching the
                    // 240 floats filled above; 960 bytes holds those 240 floats at 4 bytes each.
                    pipeline.drawCount = 120;
                    pipeline.vertexBuffer = ByteBuffer.allocateDirect(960).order(ByteOrder.nativeOrder()).asFloatBuffer().put(corners);
                    ((Buffer) pipeline.vertexBuffer).position(0);
                }
                int[] textures = new int[1];
                GLES20.glGenTextures(1, textures, 0);
                // The SurfaceTexture below is built on this id, so it must be an external OES
                // texture; it gets linear filtering and edge clamping.
                pipeline.cameraTextureId = textures[0];
                GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
                GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                SurfaceTexture surfaceTexture = new SurfaceTexture(pipeline.cameraTextureId);
                pipeline.cameraTexture = surfaceTexture;
                // Camera buffers are sized to the source resolution, not to the output size.
                surfaceTexture.setDefaultBufferSize(pipeline.sourceWidth, pipeline.sourceHeight);
                // Listener kind 0 sends each camera frame into the blind-spot branch of
                // FrameAvailableListener.
                pipeline.cameraTexture.setOnFrameAvailableListener(new FrameAvailableListener(0, pipeline));
                pipeline.previewSurface = new Surface(pipeline.cameraTexture);
                Logger.info("TalbevoBSPipeline", "GL init done: input=" + pipeline.sourceWidth + "x" + pipeline.sourceHeight + " output=" + pipeline.outputWidth + "x" + pipeline.outputHeight + " rotationDegrees=" + pipeline.rotation + " crop=[" + pipeline.cropRect[0] + "," + pipeline.cropRect[1] + "," + pipeline.cropRect[2] + "," + pipeline.cropRect[3] + "]");
                // The camera opens only after the preview surface it will deliver frames to
                // exists.
                pipeline.openCamera(cameraId);
                return;
            default:
                // reopenQueued is cleared on every exit, including when the pipeline is released
                // or reopening throws.
                try {
                    // A released pipeline is left closed, and only the flag is reset.
                    if (!pipeline.released) {
                        pipeline.closeCamera();
                        pipeline.openCamera(cameraId);
                    }
                    return;
                } finally {
                    pipeline.reopenQueued.set(false);
                }
        }
    }
}
