package app.vision;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/** Full-screen vertical gradient drawn behind the vehicle: top and bottom colours between two stops. */
public final class BackgroundPass {
    public float topX = 0.16f, topY = 0.18f, topZ = 0.22f;
    public float bottomX = 0.02f, bottomY = 0.02f, bottomZ = 0.03f;
    public float stop0 = 0f, stop1 = 1f;
    public boolean dirty = true;
    public int program;
    public final FloatBuffer quad = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder())
            .asFloatBuffer().put(new float[]{-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f});

    /** Colour channels and stops are kept in 0..1; NaN and infinities become 0. */
    public static float sanitize(float v) {
        if (Float.isNaN(v) || Float.isInfinite(v)) return 0f;
        return v < 0f ? 0f : Math.min(v, 1f);
    }

    public void init() {
        program = HeadlightGlowRenderer.linkProgram(
                "attribute vec2 aPos; varying float vY;\n"
                        + "void main() { vY = aPos.y * 0.5 + 0.5; gl_Position = vec4(aPos, 0.999, 1.0); }",
                "precision mediump float; varying float vY; uniform vec3 uTop; uniform vec3 uBottom;"
                        + " uniform vec2 uStops;\n"
                        + "void main() { float t = smoothstep(uStops.x, uStops.y, vY);"
                        + " gl_FragColor = vec4(mix(uBottom, uTop, t), 1.0); }",
                "background");
    }

    public void draw() {
        GLES20.glUseProgram(program);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glUniform3f(GLES20.glGetUniformLocation(program, "uTop"), topX, topY, topZ);
        GLES20.glUniform3f(GLES20.glGetUniformLocation(program, "uBottom"), bottomX, bottomY, bottomZ);
        GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "uStops"), stop0, stop1);
        int pos = GLES20.glGetAttribLocation(program, "aPos");
        quad.position(0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glEnableVertexAttribArray(pos);
        GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 8, quad);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(pos);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        dirty = false;
    }
}
