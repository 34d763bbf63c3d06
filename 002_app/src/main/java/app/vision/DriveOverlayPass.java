/*
 * Builds and draws a line overlay with OpenGL ES 2.0. buildBands turns lane seeds into pairs of
 * line vertices of four floats (x, z, y, alpha), bending x through falloff. drawLines draws a
 * vertex range from the GL buffer named by vertexBuffer in one uniform colour. The two share state
 * only through public fields: center and falloffCoefficient shape the bend, while level, alpha and
 * active set colour and opacity.
 */
package app.vision;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class DriveOverlayPass {

    /**
     * majorTicks and minorTicks below reference these same arrays, so a write through either name
     * changes both.
     */
    public static final float[] MAJOR_TICKS = { -1.95f, -1.5f, -1.15f, 1.15f, 1.5f, 1.95f };
    public static final float[] MINOR_TICKS = { -0.55f, 0f, 0.55f };
    public static final float[] COLOR_FILL_BRIGHT  = { 0.62352943f, 0.7921569f, 1.0f };
    public static final float[] COLOR_FILL_PALE    = { 0.85490197f, 0.9098039f, 0.98039216f };
    public static final float[] COLOR_ACTIVE       = { 0.4745098f, 0.75686276f, 0.9607843f };
    public static final float[] COLOR_INACTIVE     = { 0.0f, 0.38039216f, 0.6431373f };

    public int vertexCount = 0;
    public int attribPosition = -1;
    public int attribAlpha = -1;
    public int program = -1;
    public int uniformColor = -1;

    public int pendingVertices = 0;
    public int pendingBands = 0;

    public int vertexBuffer = 0;

    /**
     * This buffer holds 1536 floats, which is 384 vertices at four floats each; tickVertices below
     * holds 768 floats, or 192 vertices.
     */
    public final FloatBuffer lineVertices =
            ByteBuffer.allocateDirect(6144).order(ByteOrder.nativeOrder()).asFloatBuffer();
    public final FloatBuffer tickVertices =
            ByteBuffer.allocateDirect(3072).order(ByteOrder.nativeOrder()).asFloatBuffer();
    // 512 vertices of 4 floats each
    public final FloatBuffer bandVertices =
            ByteBuffer.allocateDirect(8192).order(ByteOrder.nativeOrder()).asFloatBuffer();

    public int lineVertexCount = 0;
    public int tickVertexCount = 0;
    public int bandVertexCount = 0;

    public int lineCount   = 0;
    public boolean enabled = false;
    public int level = 0;
    public boolean active = false;

    public float steeringAngle = 0f;
    public float sweepEnd   = 0f;
    public long  toggledAtMs = 0L;
    public float falloffCoefficient = 0f;
    public float center = 0f;
    public boolean fadingOut = false;
    public long lastFrameTime = 0L;
    public float alpha = 0f;

    public final float[] majorTicks = MAJOR_TICKS;
    public final float[] minorTicks = MINOR_TICKS;

    public static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    /**
     * On failure the shader is deleted before throwing, so the caller never receives a failed
     * handle, and the exception message carries the compiler's info log.
     */
    public static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("Drive overlay shader compile failed: " + log);
        }
        return shader;
    }

    // ──────────────────────────────────────────────────────────────────
    // Band helpers
    // ──────────────────────────────────────────────────────────────────

    /**
     * Writes scrolling dash segments, one lane per seed, into {@code dst} as line
     * vertices (x, z, y, alpha) starting at vertex {@code dstOffset}, never past
     * vertex 512. Returns the number of vertices written.
     */
    public final int buildBands(float[] seeds, float baseX, float originY, float depth, float unit,
                                float fadeStart, float fadeLength, float distanceMul, float phase,
                                long tick, FloatBuffer dst, int dstOffset) {
        // Returns before moving dst's position when there are no lanes or distanceMul is under
        // 0.01.
        if (seeds.length == 0 || distanceMul < 0.01f) return 0;

        ((Buffer) dst).position(dstOffset * 4);  // 4 floats per vertex
        int written = 0;

        final float dashLen = 0.25f * unit;
        final float period = 0.65f * unit + dashLen;

        // This is the number of periods spanning 10.4 units times distanceMul, at least 1. With
        // unit 1 and distanceMul 1, period is 0.9 and this is round(11.56) = 12, so
        // totalBandCycle, the scroll subtracted from every dash, is 10.8 * phase.
        final int loopCount = Math.max(1, Math.round(10.4f * unit * distanceMul / period));

        final float totalBandCycle = loopCount * phase * period;

        for (int s = 0; s < seeds.length; s++) {
            float dir = seeds[s];
            float trackYDp = s * 0.37f * period;

            // A smaller |dir| gives a longer range and more alpha. With unit 1, dir 0 spans
            // originY - 4.2 to originY + 2.5 with spawnRate 0.56, while |dir| of 2 or more spans
            // originY - 3.6 to originY + 0.5 with spawnRate 0.26.
            float nearness = 1f - clamp01(Math.abs(dir) / 2f);
            float leftStart = originY - (0.6f * nearness + 3.6f) * unit;
            float primaryYDp = (nearness * 2f + 0.5f) * unit + originY;
            float spawnRate = (1f - clamp01(Math.abs(dir) - 1f)) * 0.3f + 0.26f;

            // The 1e-06 floor keeps the ramp widths nonzero; alpha rises from 0 over the first 30%
            // of the range and falls back to 0 over the last 18%.
            float regionHeightDp  = Math.max(1e-06f, primaryYDp - leftStart);
            float rampStartDp     = 0.3f * regionHeightDp;
            float rampEndDp       = regionHeightDp * 0.18f;

            // Only slots whose dash can overlap the lane's range after the scroll and lane shift
            // are visited, plus one spare slot on each side.
            final int minJ = (int) Math.floor((leftStart + totalBandCycle + trackYDp) / period) - 1;
            final int maxJ = (int) Math.ceil ((primaryYDp + totalBandCycle + trackYDp) / period) + 1;

            // No pair is written past vertex 512 of dst; once that point is reached, later lanes
            // write nothing.
            for (int j = minJ; j <= maxJ && dstOffset + written + 2 <= 512; j++) {
                // Integer hash of lane and slot: equal arguments always give the same dash
                // pattern, and each step of tick shifts the slot input by loopCount.
                int h2 = (int) (s * 1171L + (loopCount * tick + j) * 7919L) & 0x7fffffff;
                h2 = (h2 ^ h2 >>> 15) * 0x2c1b3c6d;
                h2 = (h2 ^ h2 >>> 12) * 0x297a2d39;
                // The masked value divided by 2.1474836E09 lies in [0, 1]; slots under 0.5 stay
                // empty.
                float posFraction = ((h2 ^ h2 >>> 15) & 0x7fffffff) / 2.1474836E09f;
                if (posFraction < 0.5f) continue;

                float yLow  = j * period - totalBandCycle - trackYDp;

                float cullLow = Math.max(yLow, leftStart);
                float cullHigh = Math.min(yLow + dashLen, primaryYDp);
                if (cullHigh <= 1e-9f + cullLow) continue;

                // This is 0 before fadeStart and 1 past fadeStart + fadeLength, and it pulls the
                // lane offset toward falloff's x by up to 72%. With unit 1 and dir 1, the offset
                // is 0.86 at 0 and 0.2408 at 1.
                float clipYLow = clamp01((cullLow - fadeStart) / fadeLength);
                float clipYHigh = clamp01((cullHigh - fadeStart) / fadeLength);
                float width = 0.86f * unit;

                float taperLow = clamp01((cullLow - leftStart) / rampStartDp);
                float taperFactor = clamp01((primaryYDp - cullLow) / rampEndDp) * taperLow;

                float taperLow2 = clamp01((cullHigh - leftStart) / rampStartDp);
                float taperFactor2 = clamp01((primaryYDp - cullHigh) / rampEndDp) * taperLow2;

                float fadeLow = falloff(baseX, cullLow);
                float fadeHigh = falloff(baseX, cullHigh);

                dst.put((1f - clipYLow * 0.72f) * width * dir + fadeLow).put(depth).put(cullLow).put(taperFactor * spawnRate);
                dst.put((1f - clipYHigh * 0.72f) * width * dir + fadeHigh).put(depth).put(cullHigh).put(taperFactor2 * spawnRate);

                written += 2;
            }
        }

        return written;
    }

    /**
     * glUniform4f targets the program in use, so the caller must have made program current; only
     * the alpha array is toggled here. Opacity is clamp01(level / 110) * alpha, so level 55 and
     * alpha 0.8 give 0.4, and anything under 0.005 draws nothing.
     */
    public final void drawLines(int startVertex, int vertexCount) {
        float[] color = active ? COLOR_ACTIVE : COLOR_INACTIVE;
        float clipAlpha = clamp01(level / 110.0f);
        float finalAlpha = clipAlpha * alpha;
        if (finalAlpha < 0.005f) return;

        GLES20.glLineWidth(2.0f);
        GLES20.glUniform4f(uniformColor, color[0], color[1], color[2], finalAlpha);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        // With a 16-byte stride, position reads the first three floats of each vertex and alpha
        // reads the fourth at byte 12, matching the layout buildBands writes.
        GLES20.glVertexAttribPointer(attribPosition, 3, GLES20.GL_FLOAT, false, 16, 0);
        GLES20.glEnableVertexAttribArray(attribAlpha);
        GLES20.glVertexAttribPointer(attribAlpha, 1, GLES20.GL_FLOAT, false, 16, 12);
        GLES20.glDrawArrays(GLES20.GL_LINES, startVertex, vertexCount);
        GLES20.glDisableVertexAttribArray(attribAlpha);
    }

    // Bends x quadratically with the distance of posX beyond center.
    public final float falloff(float baseVal, float posX) {
        float offset = posX - center;
        // Positions at or below center return baseVal unchanged; coefficient 0.5, center 1 and
        // posX 3 give baseVal + 2.
        if (offset < 0.0f) offset = 0.0f;
        return falloffCoefficient * offset * offset + baseVal;
    }

}
