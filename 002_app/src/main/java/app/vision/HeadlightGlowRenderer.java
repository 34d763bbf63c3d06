/*
 * Holds the OpenGL ES 2.0 handles and scratch arrays for drawing headlight glow quads, plus static
 * helpers that build them. buildQuad writes a quad's four corners as five floats each (x, y, z, u,
 * v) into quadVertices. createIndexBuffer uploads two triangles per quad that index those four
 * vertices. linkProgram compiles and links a shader pair, and drawGlow sets the tint uniform and
 * draws two quads' worth of indices. Every GL call needs a current GL context on the calling
 * thread.
 */
package app.vision;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public final class HeadlightGlowRenderer {
    /**
     * RGBA values that drawGlow loads into the colorUniform location.
     */
    public static final float[] WARM_TINT = {1f, 0.93f, 0.78f, 0.55f};
    public static final float[] COOL_TINT = {1f, 1f, 0.95f, 0.9f};

    public int glowState;

    public int program = -1;
    public int vertexBuffer = -1;
    public int indexBuffer = -1;
    public int positionLoc = -1;
    public int uvLoc = -1;
    public int quadCount = 0;

    public int mvpLoc = -1;
    public int alphaLoc = -1;
    public int lightPosLoc = -1;
    public int radiusLoc = -1;
    public int colorUniform = -1;
    public int viewportWidth = 0;
    public int viewportHeight = 0;
    public int glowCount = 0;
    public int drawStart = 0;

    /**
     * 640 bytes hold 160 floats, the same size as quadVertices, so the whole array fits in it.
     */
    public final FloatBuffer vertexData = ByteBuffer
            .allocateDirect(640)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer();
    /**
     * At 5 floats per vertex and 20 per quad, 160 floats hold 32 vertices, or 8 quads.
     */
    public final float[] quadVertices = new float[160];
    public final float[] modelMatrix = new float[16];
    public final float[] lightPosition = new float[3];
    public final float[] glowCenter = new float[3];
    public final float[] glowAxis = new float[3];
    public final float[] glowColor = new float[3];
    public float glowIntensity = 0f;
    public float glowRadius = 0f;
    public boolean visible = false;
    public boolean dirty = false;

    public HeadlightGlowRenderer() {
        Matrix.setIdentityM(modelMatrix, 0);
    }

    /**
     * Draws 12 indices, which is two quads of six. The last argument is a byte offset into the
     * bound element buffer: each unit is 24 bytes or 12 indices, so vertexStart=1 draws quads 2
     * and 3.
     */
    public void drawGlow(int vertexStart, float[] tint) {
        GLES20.glUniform4f(colorUniform, tint[0], tint[1], tint[2], tint[3]);
        GLES20.glDrawElements(
                GLES20.GL_TRIANGLES, 12, GLES20.GL_UNSIGNED_SHORT, vertexStart * 24);
    }

    /** Writes the four corners (position + uv) of a quad around {@code center}. */
    public int buildQuad(
            int k, float[] center, float halfSpan, float ux, float uy, float uz,
            float px, float py, float pz) {
        // p is scaled into one half-extent and u into the other, so the quad spans center ±
        // u·halfSpan ± p·halfSpan.
        float dx = px * halfSpan;
        float dy = py * halfSpan;
        float dz = pz * halfSpan;
        float ax = ux * halfSpan;
        float ay = uy * halfSpan;
        float az = uz * halfSpan;
        // Corners go (-,-), (+,-), (+,+), (-,+) with uv (0,0), (1,0), (1,1), (0,1), which matches
        // the 0,1,2 / 0,2,3 pattern from createIndexBuffer.
        k = putVertex(quadVertices, k, center[0] - ax - dx, center[1] - ay - dy,
                center[2] - az - dz, 0f, 0f);
        k = putVertex(quadVertices, k, center[0] + ax - dx, center[1] + ay - dy,
                center[2] + az - dz, 1f, 0f);
        k = putVertex(quadVertices, k, center[0] + ax + dx, center[1] + ay + dy,
                center[2] + az + dz, 1f, 1f);
        k = putVertex(quadVertices, k, center[0] - ax + dx, center[1] - ay + dy,
                center[2] - az + dz, 0f, 1f);
        // k comes back 20 higher; a start above 140 would run past the 160-float array.
        return k;
    }

    public static int compileShader(int type, String source) {
        int id = GLES20.glCreateShader(type);
        GLES20.glShaderSource(id, source);
        GLES20.glCompileShader(id);
        int[] status = new int[1];
        GLES20.glGetShaderiv(id, GLES20.GL_COMPILE_STATUS, status, 0);
        // On failure the shader is deleted before throwing, and the message includes GL's info
        // log.
        if (status[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(id);
            GLES20.glDeleteShader(id);
            throw new RuntimeException(app.common.Strings.concat("Headlight glow shader compile failed: ", log));
        }
        return id;
    }

    public static int uploadBuffer(int target, int byteSize, ShortBuffer data, int usage) {
        int[] ids = new int[1];
        GLES20.glGenBuffers(1, ids, 0);
        GLES20.glBindBuffer(target, ids[0]);
        GLES20.glBufferData(target, byteSize, data, usage);
        // Left unbound after the upload, so a draw must bind the returned id itself.
        GLES20.glBindBuffer(target, 0);
        return ids[0];
    }

    public static int createIndexBuffer(int quads) {
        short[] indices = new short[quads * 6];
        for (int i = 0; i < quads; i++) {
            // Quad i uses vertices 4i to 4i+3; quad 1, for example, gives indices 4,5,6,4,6,7.
            short v = (short) (i * 4);
            int o = i * 6;
            indices[o] = v;
            indices[o + 1] = (short) (v + 1);
            indices[o + 2] = (short) (v + 2);
            indices[o + 3] = v;
            indices[o + 4] = (short) (v + 2);
            indices[o + 5] = (short) (v + 3);
        }
        ShortBuffer data = ByteBuffer
                .allocateDirect(indices.length * 2)
                .order(ByteOrder.nativeOrder())
                .asShortBuffer();
        // Position is reset to 0 after the put so glBufferData reads from the start.
        data.put(indices).position(0);
        return uploadBuffer(
                GLES20.GL_ELEMENT_ARRAY_BUFFER, indices.length * 2, data, GLES20.GL_STATIC_DRAW);
    }

    public static int linkProgram(String vertex, String fragment, String name) {
        int vs = compileShader(GLES20.GL_VERTEX_SHADER, vertex);
        int fs;
        try {
            fs = compileShader(GLES20.GL_FRAGMENT_SHADER, fragment);
        } catch (RuntimeException e) {
            // Frees the already compiled vertex shader when the fragment shader fails.
            GLES20.glDeleteShader(vs);
            throw e;
        }
        int p = GLES20.glCreateProgram();
        GLES20.glAttachShader(p, vs);
        GLES20.glAttachShader(p, fs);
        GLES20.glLinkProgram(p);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(p, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] == 0) {
            String log = GLES20.glGetProgramInfoLog(p);
            GLES20.glDeleteProgram(p);
            GLES20.glDeleteShader(vs);
            GLES20.glDeleteShader(fs);
            throw new RuntimeException(
                    "Headlight glow " + name + " program link failed: " + log);
        }
        // After a successful link the shaders are flagged for deletion, and GL frees them along
        // with the program.
        GLES20.glDeleteShader(vs);
        GLES20.glDeleteShader(fs);
        return p;
    }

    public static int putVertex(float[] verts, int k, float x, float y, float z, float u, float v) {
        // Writes five floats starting at k and returns k+5 as the next free slot.
        verts[k++] = x;
        verts[k++] = y;
        verts[k++] = z;
        verts[k++] = u;
        verts[k++] = v;
        return k;
    }
}
