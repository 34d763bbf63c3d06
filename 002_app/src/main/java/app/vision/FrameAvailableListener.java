/*
 * Routes each new SurfaceTexture frame to one of four owners, chosen by kind: 0 for
 * BlindSpotPipeline, 1 for EmbedGlRenderer, 2 for SurfaceBlitter, and any other value for
 * VisionPipeline. For the first three it does no drawing on the callback thread. It posts a task
 * to the owner's glHandler instead, and drops the frame once the owner is released. For
 * BlindSpotPipeline it also records frame timing and, on the first frame, marks the camera open
 * and may start a watchdog thread.
 */
package app.vision;

import android.graphics.SurfaceTexture;

/**
 * kind must match the concrete type of owner, because each case casts owner without checking; a
 * mismatch throws ClassCastException on the first frame.
 */
public final class FrameAvailableListener implements SurfaceTexture.OnFrameAvailableListener {
    public final int kind;
    public final Object owner;

    public FrameAvailableListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override // android.graphics.SurfaceTexture.OnFrameAvailableListener
    public final void onFrameAvailable(SurfaceTexture surfaceTexture) {
        switch (kind) {
            case 0:
                BlindSpotPipeline pipeline = (BlindSpotPipeline) owner;
                // Returns before touching any state when the pipeline is released or its GL
                // handler does not exist yet, so nothing is posted to a null handler.
                if (pipeline.released || pipeline.glHandler == null) {
                    return;
                }
                // Every frame refreshes lastFrameTime and resets ticksWithoutFrame to 0.
                pipeline.lastFrameTime = System.currentTimeMillis();
                pipeline.ticksWithoutFrame = 0;
                // cameraOpen is set here and nowhere else in this method, so the log and the
                // watchdog check run only on the first frame seen while it is false.
                if (!pipeline.cameraOpen) {
                    pipeline.cameraOpen = true;
                    Logger.info("TalbevoBSPipeline", "First frame received — camera confirmed open");
                    // watchdogStarted is checked and set under the pipeline lock, so at most one
                    // watchdog thread starts. It is a daemon thread, so it never keeps the process
                    // alive.
                    synchronized (pipeline) {
                        if (pipeline.awaitingFirstFrame && !pipeline.watchdogStarted && !pipeline.released) {
                            pipeline.watchdogStarted = true;
                            Thread thread = new Thread(new BsPipelineTask(pipeline, 2), "TalbevoBlindSpotWatchdog");
                            thread.setDaemon(true);
                            pipeline.workerThread = thread;
                            thread.start();
                        }
                    }
                }
                // The frame is drawn on the GL thread by BsPipelineTask kind 1, not on this
                // callback's thread.
                pipeline.glHandler.post(new BsPipelineTask(pipeline, 1));
                return;
            case 1:
                EmbedGlRenderer renderer = (EmbedGlRenderer) owner;
                if (renderer.released) {
                    return;
                }
                renderer.glHandler.post(new GlFrameTask(renderer, 2));
                return;
            case 2:
                SurfaceBlitter blitter = (SurfaceBlitter) owner;
                if (blitter.released) {
                    return;
                }
                blitter.glHandler.post(new GlRenderLoopTask(blitter, 1));
                return;
            // VisionPipeline has no released check here because dispatchFrame does its own; -1 is
            // forwarded as the sector index into the RenderTask it posts.
            default:
                ((VisionPipeline) owner).dispatchFrame(-1);
                return;
        }
    }
}
