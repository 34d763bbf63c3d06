package app.vision;

import android.opengl.EGL14;
import android.opengl.GLES20;

/**
 * Runs on the vision GL thread for each camera frame: takes the newest frames, draws the four
 * sectors through the lens program (one sector per frame round-robin, or all four as a 2x2 grid),
 * reads the result into outputBuffer and hands it to the native pass unless one is running.
 */
public final class RenderTask implements Runnable {
    public final VisionPipeline pipeline;
    public final int sector;
    public final int kind;

    public RenderTask(VisionPipeline pipeline, int sector, int kind) {
        this.pipeline = pipeline;
        this.sector = sector;
        this.kind = kind;
    }

    @Override
    public void run() {
        VisionPipeline p = pipeline;
        if (p.released || !p.started || !p.running) return;
        try {
            if (p.previewTexture != null) p.previewTexture.updateTexImage();
            for (int i = 0; i < 4; i++) {
                if (p.surfaceTextures[i] != null) p.surfaceTextures[i].updateTexImage();
            }
        } catch (RuntimeException e) {
            Logger.warn("TalbevoVisionPipeline", "updateTexImage failed: " + e.getMessage());
            return;
        }
        long now = System.nanoTime();
        long interval = 1_000_000_000L / Math.max(1, p.frameRate);
        // Frames are always taken above; only one per frame interval is drawn and processed.
        if (!p.active || now - p.lastFrameNs < interval) return;
        p.lastFrameNs = now;
        int frameIndex = (int) ((now / interval) % 4);

        EGL14.eglMakeCurrent(p.eglDisplay, p.eglSurface, p.eglSurface, p.eglContext);
        GLES20.glUseProgram(p.lensProgram);
        p.quadBuffer.position(0);
        GLES20.glEnableVertexAttribArray(p.lensPositionLocation);
        GLES20.glVertexAttribPointer(p.lensPositionLocation, 2, GLES20.GL_FLOAT, false, 16, p.quadBuffer);
        p.quadBuffer.position(2);
        GLES20.glEnableVertexAttribArray(p.uvLocation);
        GLES20.glVertexAttribPointer(p.uvLocation, 2, GLES20.GL_FLOAT, false, 16, p.quadBuffer);
        if (p.roundRobin) {
            drawSector(p, frameIndex, 0, 0, p.inputSize);
        } else {
            int half = p.inputSize / 2;
            for (int i = 0; i < 4; i++) {
                drawSector(p, i, VisionPipeline.SECTOR_COLUMNS[i] * half, VisionPipeline.SECTOR_ROWS[i] * half, half);
            }
        }
        if (p.processing || p.outputBuffer == null) return;
        p.outputBuffer.position(0);
        GLES20.glReadPixels(0, 0, p.inputSize, p.inputSize, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, p.outputBuffer);
        p.processing = true;
        p.executor.execute(new FrameProcessTask(p, frameIndex, now, p.roundRobin ? 1 : 0));
    }

    public static void drawSector(VisionPipeline p, int i, int x, int y, int size) {
        GLES20.glViewport(x, y, size, size);
        p.bindSectorTexture(i);
        GLES20.glUniform2f(p.lensCenterLocation, 0.5f, 0.5f);
        GLES20.glUniform2f(p.subviewSizeLocation, size, p.scaleForSector(i, size));
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }
}
