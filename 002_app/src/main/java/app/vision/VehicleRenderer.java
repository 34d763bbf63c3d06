package app.vision;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.Surface;

import app.obrilix.VehicleEventSender;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The GLES vehicle renderer: draws the car's glTF model over a background gradient into a Surface
 * or SurfaceTexture on its own GL thread, with the drive overlay (guide lines bent by the steering
 * angle), the headlight glow and a touch orbit camera. The tasks of app.vision run on its GL thread
 * and change its state; each frame is drawn from a Choreographer callback.
 */
public final class VehicleRenderer {
    static final String TAG = "TalbevoGlesVehicle";
    static final String VERTEX = "uniform mat4 uMvp; attribute vec3 aPos; attribute vec3 aNormal;"
            + " varying vec3 vNormal; varying vec3 vPos;\n"
            + "void main() { vNormal = aNormal; vPos = aPos; gl_Position = uMvp * vec4(aPos, 1.0); }";
    static final String FRAGMENT = "precision mediump float; varying vec3 vNormal; varying vec3 vPos;"
            + " uniform vec4 uColor; uniform vec3 uEmissive; uniform vec3 uLightDir; uniform float uKeyLight;"
            + " uniform vec3 uEye; uniform float uReflection;\n"
            + "void main() { vec3 n = normalize(vNormal); float d = max(dot(n, uLightDir), 0.0);"
            + " vec3 r = reflect(normalize(vPos - uEye), n);"
            + " float sky = uReflection * 0.25 * clamp(r.y * 0.5 + 0.5, 0.0, 1.0);"
            + " vec3 c = uColor.rgb * (0.35 + 0.13 * uKeyLight * d) + sky + uEmissive;"
            + " gl_FragColor = vec4(min(c, vec3(1.0)), uColor.a); }";
    static final String LINE_VERTEX = "uniform mat4 uMvp; attribute vec3 aPos; attribute float aAlpha;"
            + " varying float vAlpha;\n"
            + "void main() { vAlpha = aAlpha; gl_Position = uMvp * vec4(aPos, 1.0); }";
    static final String LINE_FRAGMENT = "precision mediump float; uniform vec4 uColor; varying float vAlpha;\n"
            + "void main() { gl_FragColor = vec4(uColor.rgb, uColor.a * vAlpha); }";
    static final String GLOW_VERTEX = "uniform mat4 uMvp; attribute vec3 aPos; attribute vec2 aUv;"
            + " varying vec2 vUv;\n"
            + "void main() { vUv = aUv; gl_Position = uMvp * vec4(aPos, 1.0); }";
    static final String GLOW_FRAGMENT = "precision mediump float; uniform vec4 uColor; varying vec2 vUv;\n"
            + "void main() { float d = length(vUv - vec2(0.5)) * 2.0;"
            + " gl_FragColor = vec4(uColor.rgb, uColor.a * max(1.0 - d, 0.0)); }";

    public final Context context;
    public final VehicleEventSender frameSink;
    public Surface surface;
    public SurfaceTexture surfaceTexture;
    public volatile boolean released;
    public volatile boolean paused;
    public HandlerThread glThread;
    public Handler glHandler;
    public Choreographer choreographer;
    public Choreographer.FrameCallback frameCallback;
    public boolean frameScheduled;
    public EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    public EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    public EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    public EGLConfig eglConfig;
    public int viewportWidth = 1, viewportHeight = 1;
    public int glTier = 1;
    public List carPaintNames = Collections.EMPTY_LIST;
    public List bodyPaintNames = Collections.EMPTY_LIST;
    public List excludedMaterialNames = Collections.EMPTY_LIST;
    public List includedMaterialNames = Collections.EMPTY_LIST;
    public Map tintOverrides = Collections.EMPTY_MAP;
    public boolean tintEnabled;
    public final float[] tint = {1f, 1f, 1f};
    public BackgroundPass backgroundPass;
    public DriveOverlayPass drivePass;
    public HeadlightGlowRenderer headlightPass;
    /** Reflection on the paint. */
    public boolean reflectionEnabled;
    public boolean cameraEnabled = true;
    public boolean orbitEnabled;
    public float keyLight = 1f;
    /** Last touch position, the reference of the next move. */
    public float lastTouchX, lastTouchY;
    /** Orbit angles in degrees: theta around the vertical axis, phi above the ground (-35..89). */
    public float orbitTheta = 35f, orbitPhi = 18f;
    public long lastDrawNanos;
    public float centerX, centerY, centerZ, boundingRadius = 1f;
    public float groundY;
    public final float[] eye = new float[3];
    public final float[] viewProjection = new float[16];
    public List<ModelNode> nodes = new ArrayList<>();
    public int program;

    public VehicleRenderer(Context context, Object output, VehicleEventSender frameSink) {
        this.context = context;
        this.frameSink = frameSink;
        if (output instanceof SurfaceTexture) {
            surfaceTexture = (SurfaceTexture) output;
        } else {
            surface = (Surface) output;
        }
    }

    /** Starts the GL thread and waits for GL to come up there; a failure is thrown here. */
    public void initOnGlThread(int width, int height, Map options) throws Exception {
        glThread = new HandlerThread(TAG);
        glThread.start();
        glHandler = new Handler(glThread.getLooper());
        Object tier = options == null ? null : options.get("glTier");
        Exception[] errors = new Exception[1];
        CountDownLatch done = new CountDownLatch(1);
        glHandler.post(new VehicleGlInitTask(this, tier instanceof Number ? ((Number) tier).intValue() : glTier,
                width, height, errors, done));
        if (!done.await(5, TimeUnit.SECONDS)) {
            throw new IllegalStateException("GL init timed out");
        }
        if (errors[0] != null) {
            throw errors[0];
        }
    }

    public static void initGl(VehicleRenderer v, int tier, int width, int height) {
        v.glTier = Math.max(0, Math.min(2, tier));
        v.eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (v.eglDisplay == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(v.eglDisplay, version, 0, version, 1)) {
            throw new RuntimeException("eglInitialize failed: " + EGL14.eglGetError());
        }
        // Tier 2 asks for 4x multisampling.
        int[] attribs = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_DEPTH_SIZE, 16,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SAMPLES, v.glTier == 2 ? 4 : 0, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] found = new int[1];
        if (!EGL14.eglChooseConfig(v.eglDisplay, attribs, 0, configs, 0, 1, found, 0) || found[0] == 0) {
            throw new RuntimeException("eglChooseConfig failed: " + EGL14.eglGetError());
        }
        v.eglConfig = configs[0];
        v.eglContext = EGL14.eglCreateContext(v.eglDisplay, v.eglConfig, EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        if (v.eglContext == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("eglCreateContext failed: " + EGL14.eglGetError());
        }
        attachSurface(v, v.surfaceTexture != null ? v.surfaceTexture : v.surface);
        v.viewportWidth = Math.max(1, width);
        v.viewportHeight = Math.max(1, height);
        if (v.surfaceTexture != null) {
            v.surfaceTexture.setDefaultBufferSize(v.viewportWidth, v.viewportHeight);
        }
        v.program = HeadlightGlowRenderer.linkProgram(VERTEX, FRAGMENT, "vehicle");
        v.backgroundPass = new BackgroundPass();
        v.backgroundPass.init();
        v.drivePass = new DriveOverlayPass();
        v.drivePass.program = HeadlightGlowRenderer.linkProgram(LINE_VERTEX, LINE_FRAGMENT, "drive overlay");
        v.drivePass.attribPosition = GLES20.glGetAttribLocation(v.drivePass.program, "aPos");
        v.drivePass.attribAlpha = GLES20.glGetAttribLocation(v.drivePass.program, "aAlpha");
        v.drivePass.uniformColor = GLES20.glGetUniformLocation(v.drivePass.program, "uColor");
        int[] ids = new int[1];
        GLES20.glGenBuffers(1, ids, 0);
        v.drivePass.vertexBuffer = ids[0];
        v.headlightPass = new HeadlightGlowRenderer();
        HeadlightGlowRenderer glow = v.headlightPass;
        glow.program = HeadlightGlowRenderer.linkProgram(GLOW_VERTEX, GLOW_FRAGMENT, "glow");
        glow.positionLoc = GLES20.glGetAttribLocation(glow.program, "aPos");
        glow.uvLoc = GLES20.glGetAttribLocation(glow.program, "aUv");
        glow.mvpLoc = GLES20.glGetUniformLocation(glow.program, "uMvp");
        glow.colorUniform = GLES20.glGetUniformLocation(glow.program, "uColor");
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        v.choreographer = Choreographer.getInstance();
        v.frameCallback = v::drawFrame;
        Logger.info(TAG, "GL ready tier=" + v.glTier + " " + v.viewportWidth + "x" + v.viewportHeight);
    }

    /** Makes {@code output} (a Surface or SurfaceTexture) the window the frames go to. */
    public static void attachSurface(VehicleRenderer v, Object output) {
        if (v.eglSurface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglMakeCurrent(v.eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, v.eglContext);
            EGL14.eglDestroySurface(v.eglDisplay, v.eglSurface);
        }
        v.eglSurface = EGL14.eglCreateWindowSurface(v.eglDisplay, v.eglConfig, output,
                new int[]{EGL14.EGL_NONE}, 0);
        if (v.eglSurface == null || v.eglSurface == EGL14.EGL_NO_SURFACE
                || !EGL14.eglMakeCurrent(v.eglDisplay, v.eglSurface, v.eglSurface, v.eglContext)) {
            v.eglSurface = EGL14.EGL_NO_SURFACE;
            throw new RuntimeException("EGL window surface failed: " + EGL14.eglGetError());
        }
    }

    /** GL thread: the Surface swap of GlesVehicleSurfaceCallback (TaskRunner kind 7). */
    public void swapSurface(Surface next) {
        if (released) return;
        surface = next;
        try {
            attachSurface(this, next);
            paused = false;
            scheduleFrame();
        } catch (RuntimeException e) {
            frameSink.onError("Surface swap failed: " + e.getMessage());
        }
    }

    public static String normalizeMaterialName(String name) {
        // Exporters add ".001"-style suffixes to duplicated materials.
        String n = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
        return n.replaceFirst("\\.\\d+$", "");
    }

    /** GL thread: uploads the model's nodes, frames the camera on it and places the headlight glow. */
    public static void uploadModel(VehicleRenderer v, AppRuntime.GltfModel model) {
        List<ModelNode> kept = new ArrayList<>();
        List<float[]> lights = new ArrayList<>();
        for (ModelNode node : model.nodes) {
            String material = normalizeMaterialName(node.material);
            if (v.excludedMaterialNames.contains(material) && !v.includedMaterialNames.contains(material)) {
                continue;
            }
            float[] scale = (float[]) v.tintOverrides.get(material);
            for (int k = 0; scale != null && k < 3; k++) node.baseColor[k] *= scale[k];
            int count = node.positions.length / 3;
            FloatBuffer data = ByteBuffer.allocateDirect(count * 24).order(ByteOrder.nativeOrder()).asFloatBuffer();
            for (int i = 0; i < count; i++) {
                data.put(node.positions, i * 3, 3).put(node.normals, i * 3, 3);
            }
            data.position(0);
            ShortBuffer indices = ByteBuffer.allocateDirect(node.indices.length * 2)
                    .order(ByteOrder.nativeOrder()).asShortBuffer();
            for (int index : node.indices) indices.put((short) index);
            indices.position(0);
            int[] ids = new int[2];
            GLES20.glGenBuffers(2, ids, 0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, ids[0]);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, count * 24, data, GLES20.GL_STATIC_DRAW);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, ids[1]);
            GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, node.indices.length * 2, indices, GLES20.GL_STATIC_DRAW);
            node.vertexBuffer = ids[0];
            node.indexBuffer = ids[1];
            kept.add(node);
            if (node.name != null && node.name.toLowerCase(Locale.ROOT).contains("headlight") && lights.size() < 4) {
                lights.add(node.center);
            }
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        v.nodes = kept;
        v.centerX = (model.min[0] + model.max[0]) / 2f;
        v.centerY = (model.min[1] + model.max[1]) / 2f;
        v.centerZ = (model.min[2] + model.max[2]) / 2f;
        v.groundY = model.min[1];
        float dx = model.max[0] - v.centerX, dy = model.max[1] - v.centerY, dz = model.max[2] - v.centerZ;
        v.boundingRadius = Math.max(0.01f, (float) Math.sqrt(dx * dx + dy * dy + dz * dz));
        // Each headlight gets a quad facing forward and one lying on the road ahead of it.
        HeadlightGlowRenderer glow = v.headlightPass;
        int k = 0;
        float span = v.boundingRadius * 0.12f;
        for (float[] c : lights) {
            k = glow.buildQuad(k, c, span, 1f, 0f, 0f, 0f, 1f, 0f);
            float[] road = {c[0], v.groundY + 0.01f, c[2] + span * 3f};
            k = glow.buildQuad(k, road, span * 2f, 1f, 0f, 0f, 0f, 0f, 1f);
        }
        glow.glowCount = lights.size();
        glow.quadCount = lights.size() * 2;
        glow.vertexData.position(0);
        glow.vertexData.put(glow.quadVertices, 0, k).position(0);
        if (glow.quadCount > 0) {
            int[] ids = new int[1];
            GLES20.glGenBuffers(1, ids, 0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, ids[0]);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, k * 4, glow.vertexData, GLES20.GL_STATIC_DRAW);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            glow.vertexBuffer = ids[0];
            glow.indexBuffer = HeadlightGlowRenderer.createIndexBuffer(glow.quadCount);
        }
        updateCamera(v);
        Logger.info(TAG, "Model uploaded: " + kept.size() + " nodes, radius " + v.boundingRadius);
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : (value > max ? max : value);
    }

    /** Places the eye on the orbit (theta, phi) around the model's center and builds view x projection. */
    public static void updateCamera(VehicleRenderer v) {
        double theta = Math.toRadians(v.orbitTheta), phi = Math.toRadians(clamp(v.orbitPhi, -35f, 89f));
        float distance = v.boundingRadius * 2.6f;
        v.eye[0] = v.centerX + (float) (distance * Math.cos(phi) * Math.sin(theta));
        v.eye[1] = v.centerY + (float) (distance * Math.sin(phi));
        v.eye[2] = v.centerZ + (float) (distance * Math.cos(phi) * Math.cos(theta));
        float[] view = new float[16], projection = new float[16];
        Matrix.setLookAtM(view, 0, v.eye[0], v.eye[1], v.eye[2], v.centerX, v.centerY, v.centerZ, 0f, 1f, 0f);
        Matrix.perspectiveM(projection, 0, 40f, v.viewportWidth / (float) v.viewportHeight,
                v.boundingRadius * 0.1f, v.boundingRadius * 10f);
        Matrix.multiplyMM(v.viewProjection, 0, projection, 0, view, 0);
    }

    public static float distanceToCameraSq(VehicleRenderer v, float[] center) {
        float dx = center[0] - v.eye[0], dy = center[1] - v.eye[1], dz = center[2] - v.eye[2];
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Builds the drive overlay's guide lines into the pass's band vertices: one dashed lane per
     * major tick, bent sideways by the steering angle ahead of the car; returns the vertex count.
     */
    public static int buildDriveOverlay(VehicleRenderer v, long nowMs) {
        DriveOverlayPass d = v.drivePass;
        float fade = DriveOverlayPass.clamp01((nowMs - d.toggledAtMs) / 250f);
        d.alpha = d.enabled ? fade : (d.fadingOut ? 1f - fade : 0f);
        if (!d.enabled && fade >= 1f) d.fadingOut = false;
        float unit = v.boundingRadius / 2.6f;
        float originZ = v.centerZ + v.boundingRadius * 0.9f;
        d.center = originZ - unit;
        // Full lock (780 degrees at the wheel) bends the lines by a quarter unit per unit squared.
        d.falloffCoefficient = d.steeringAngle / 780f * 0.25f / unit;
        d.bandVertexCount = d.buildBands(d.majorTicks, v.centerX, originZ, v.groundY + 0.02f, unit,
                originZ - 2f * unit, 3f * unit, 1f, d.active ? (nowMs % 1000L) / 1000f : 0f,
                nowMs / 1000L, d.bandVertices, 0);
        return d.bandVertexCount;
    }

    public void scheduleFrame() {
        Choreographer c = choreographer;
        if (released || paused || frameScheduled || c == null) return;
        frameScheduled = true;
        c.postFrameCallback(frameCallback);
    }

    public void requestRedraw() {
        if (released || glHandler == null) return;
        paused = false;
        glHandler.post(new RenderStateTask(this, 2));
    }

    public void resize(int width, int height) {
        if (!released && glHandler != null) glHandler.post(new SurfaceSizeTask(this, width, height));
    }

    public void logBreadcrumb(String message) {
        Logger.debug(TAG, message);
    }

    public void setBodyTint(float r, float g, float b) {
        tint[0] = r;
        tint[1] = g;
        tint[2] = b;
        tintEnabled = true;
        scheduleFrame();
    }

    void drawFrame(long frameTimeNanos) {
        frameScheduled = false;
        if (released || paused || eglSurface == EGL14.EGL_NO_SURFACE) return;
        GLES20.glViewport(0, 0, viewportWidth, viewportHeight);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        backgroundPass.draw();
        updateCamera(this);
        GLES20.glUseProgram(program);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMvp"), 1, false, viewProjection, 0);
        GLES20.glUniform3f(GLES20.glGetUniformLocation(program, "uLightDir"), 0.36f, 0.8f, 0.48f);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uKeyLight"), keyLight);
        GLES20.glUniform3f(GLES20.glGetUniformLocation(program, "uEye"), eye[0], eye[1], eye[2]);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uReflection"), reflectionEnabled ? 1f : 0f);
        // Opaque nodes first, then the transparent ones farthest first, blended over them.
        List<ModelNode> transparent = new ArrayList<>();
        for (ModelNode node : nodes) {
            if (node.transparent) transparent.add(node);
            else drawNode(node);
        }
        Collections.sort(transparent, new DepthComparator(this));
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glDepthMask(false);
        for (ModelNode node : transparent) drawNode(node);
        long now = SystemClock.uptimeMillis();
        DriveOverlayPass d = drivePass;
        if ((d.enabled || d.fadingOut) && buildDriveOverlay(this, now) > 0) {
            d.bandVertices.position(0);
            GLES20.glUseProgram(d.program);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(d.program, "uMvp"), 1, false, viewProjection, 0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, d.vertexBuffer);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, d.bandVertexCount * 16, d.bandVertices, GLES20.GL_STREAM_DRAW);
            GLES20.glEnableVertexAttribArray(d.attribPosition);
            d.drawLines(0, d.bandVertexCount);
            GLES20.glDisableVertexAttribArray(d.attribPosition);
        }
        HeadlightGlowRenderer glow = headlightPass;
        if (glow.visible && glow.glowCount > 0) {
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
            GLES20.glUseProgram(glow.program);
            GLES20.glUniformMatrix4fv(glow.mvpLoc, 1, false, viewProjection, 0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, glow.vertexBuffer);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, glow.indexBuffer);
            GLES20.glEnableVertexAttribArray(glow.positionLoc);
            GLES20.glVertexAttribPointer(glow.positionLoc, 3, GLES20.GL_FLOAT, false, 20, 0);
            GLES20.glEnableVertexAttribArray(glow.uvLoc);
            GLES20.glVertexAttribPointer(glow.uvLoc, 2, GLES20.GL_FLOAT, false, 20, 12);
            for (int i = 0; i < glow.glowCount; i++) {
                glow.drawGlow(i, keyLight > 1f ? HeadlightGlowRenderer.COOL_TINT : HeadlightGlowRenderer.WARM_TINT);
            }
            GLES20.glDisableVertexAttribArray(glow.positionLoc);
            GLES20.glDisableVertexAttribArray(glow.uvLoc);
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        GLES20.glDepthMask(true);
        GLES20.glDisable(GLES20.GL_BLEND);
        EGL14.eglSwapBuffers(eglDisplay, eglSurface);
        lastDrawNanos = frameTimeNanos;
        // The overlay animates while its dashes scroll or it fades.
        if (d.alpha > 0f && (d.active || d.fadingOut || d.alpha < 1f)) scheduleFrame();
    }

    void drawNode(ModelNode node) {
        String material = normalizeMaterialName(node.material);
        boolean painted = tintEnabled && (carPaintNames.contains(material) || bodyPaintNames.contains(material));
        float[] c = painted ? tint : node.baseColor;
        GLES20.glUniform4f(GLES20.glGetUniformLocation(program, "uColor"), c[0], c[1], c[2], node.baseColor[3]);
        GLES20.glUniform3f(GLES20.glGetUniformLocation(program, "uEmissive"),
                node.emissive[0], node.emissive[1], node.emissive[2]);
        int pos = GLES20.glGetAttribLocation(program, "aPos"), normal = GLES20.glGetAttribLocation(program, "aNormal");
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, node.vertexBuffer);
        GLES20.glEnableVertexAttribArray(pos);
        GLES20.glVertexAttribPointer(pos, 3, GLES20.GL_FLOAT, false, 24, 0);
        GLES20.glEnableVertexAttribArray(normal);
        GLES20.glVertexAttribPointer(normal, 3, GLES20.GL_FLOAT, false, 24, 12);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, node.indexBuffer);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, node.indices.length, GLES20.GL_UNSIGNED_SHORT, 0);
    }

    /** Stops drawing and tears GL down on its thread, which then ends. */
    public void release() {
        if (released) return;
        released = true;
        Handler handler = glHandler;
        if (handler == null) return;
        handler.post(() -> {
            if (choreographer != null) choreographer.removeFrameCallback(frameCallback);
            if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
                EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                if (eglSurface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(eglDisplay, eglSurface);
                EGL14.eglDestroyContext(eglDisplay, eglContext);
                EGL14.eglTerminate(eglDisplay);
            }
            eglSurface = EGL14.EGL_NO_SURFACE;
            eglDisplay = EGL14.EGL_NO_DISPLAY;
            Logger.info(TAG, "GL released");
        });
        glThread.quitSafely();
    }
}
