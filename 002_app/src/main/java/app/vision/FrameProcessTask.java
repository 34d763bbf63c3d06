/*
 * Runs one native vision pass for a given frame index and timestamp, writing into
 * pipeline.outputBuffer through pipeline.nativeHandle. kind 0 passes mode 0 to nativeProcessFrame,
 * and every other kind passes mode 1. A non-zero status or a thrown error is only logged. On every
 * exit path, including a rethrow, pipeline.processing is cleared afterward, so callers that check
 * the flag see the pass as finished.
 */
package app.vision;

import com.aldalin.talbevo.bridges.TalbevoVisionNative;

public final class FrameProcessTask implements Runnable {
    public final int kind;

    public final VisionPipeline pipeline;

    public final int frameIndex;

    public final long timestampNs;

    public FrameProcessTask(VisionPipeline pipeline, int frameIndex, long timestampNs, int kind) {
        this.kind = kind;
        this.pipeline = pipeline;
        this.frameIndex = frameIndex;
        this.timestampNs = timestampNs;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (kind) {
            case 0:
                try {
                    int status = TalbevoVisionNative.nativeProcessFrame(pipeline.nativeHandle, pipeline.outputBuffer, 0, frameIndex, timestampNs);
                    // A non-zero status is logged without a retry, and the flag is still cleared
                    // below.
                    if (status != 0) {
                        Logger.warn("TalbevoVisionPipeline", "vision pass failed status=" + status);
                    }
                } catch (Throwable e) {
                    try {
                        Logger.warn("TalbevoVisionPipeline", "inference failed: " + e.getMessage());
                    } catch (Throwable e2) {
                        pipeline.processing = false;
                        throw e2;
                    }
                }
                pipeline.processing = false;
                return;
            // Same steps as case 0, but with mode 1 for the native pass.
            default:
                try {
                    int status = TalbevoVisionNative.nativeProcessFrame(pipeline.nativeHandle, pipeline.outputBuffer, 1, frameIndex, timestampNs);
                    if (status != 0) {
                        Logger.warn("TalbevoVisionPipeline", "vision pass failed status=" + status);
                    }
                } catch (Throwable e) {
                    try {
                        Logger.warn("TalbevoVisionPipeline", "inference failed: " + e.getMessage());
                    } catch (Throwable e2) {
                        pipeline.processing = false;
                        throw e2;
                    }
                }
                pipeline.processing = false;
                return;
        }
    }
}
