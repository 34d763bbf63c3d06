/*
 * Owns at most one vision pipeline and serves the vision method calls. start releases any earlier
 * pipeline, creates a native session, wraps it in a pipeline and starts it. release tears the
 * pipeline down in order: it stops the GL thread, frees the "vision" resource lock, then hands
 * native destroy to the pipeline's own executor. probeGeneration is bumped by every stop and every
 * probe call, and each probe task gets the new value.
 */
package app.obrilix;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import app.common.Strings;
import app.vision.Logger;
import app.vision.ResourceLock;
import app.vision.VisionLifecycleTask;
import app.vision.VisionPipeline;
import com.aldalin.talbevo.bridges.TalbevoVisionNative;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** Holds the vision pipeline, or a bare native session handle, and releases them. */
    public final class VisionPipelineHolder {
        public static final String[] CAMERA_SIDES = new String[]{"rear", "left", "right", "front"};
        /**
         * volatile, so another thread that reads this field sees the replacement or the null set
         * by release.
         */
        public volatile VisionPipeline pipeline;
        public Context context;
        /**
         * Single-thread executor: probe tasks run one at a time in the order they were submitted.
         */
        public final ExecutorService executor = Executors.newSingleThreadExecutor();
        public final AtomicInteger probeGeneration;
        /**
         * A positive value is a session not owned by a pipeline. release destroys it only on the
         * no-pipeline path.
         */
        public long nativeHandle;
        public volatile boolean running;

        public VisionPipelineHolder() {
            this.probeGeneration = new AtomicInteger(0);
            this.nativeHandle = 0L;
            this.running = true;
        }

        public final void release() {
            if (this.pipeline != null) {
                VisionPipeline visionPipeline = this.pipeline;
                // The pipeline is marked released before its handler fields are cleared.
                visionPipeline.released = true;
                Handler handler = visionPipeline.glHandler;
                HandlerThread handlerThread = visionPipeline.glThread;
                visionPipeline.glHandler = null;
                visionPipeline.glThread = null;
                if (handler != null && handlerThread != null) {
                    // The teardown task is posted before quitSafely. quitSafely still runs
                    // messages already queued, so the task runs before the looper stops.
                    handler.post(new VisionLifecycleTask(visionPipeline, 2));
                    handlerThread.quitSafely();
                    try {
                        // The wait is bounded at 2000 ms. If it times out, the warning is logged
                        // and teardown continues.
                        handlerThread.join(2000L);
                        if (handlerThread.isAlive()) {
                            Logger.warn("TalbevoVisionPipeline", "GL thread did not stop within 2s; releasing arbiter anyway");
                        }
                    }
                    catch (InterruptedException interruptedException) {
                        // Restores the interrupt flag, which the catch cleared, and skips the rest
                        // of the wait.
                        Thread.currentThread().interrupt();
                    }
                }
                // Freed even if the GL thread is still alive after the timeout.
                ResourceLock.release("vision");
                if (!visionPipeline.executor.isShutdown()) {
                    try {
                        // Submitted before shutdown, because shutdown still runs queued tasks but
                        // rejects new ones.
                        visionPipeline.executor.execute(new VisionLifecycleTask(visionPipeline, 0));
                    }
                    catch (Exception exception) {
                        Strings.logFailure(exception, new StringBuilder("native session destroy submit failed: "), "TalbevoVisionPipeline");
                    }
                }
                visionPipeline.executor.shutdown();
                this.pipeline = null;
                // Only zeroed here, not destroyed, because the pipeline's executor task owns
                // destroying the session.
                this.nativeHandle = 0L;
                return;
            }
            long handle = this.nativeHandle;
            if (handle > 0L) {
                TalbevoVisionNative.nativeDestroy(handle);
                this.nativeHandle = 0L;
            }
        }
    
        /**
         * The talbevo_vision calls. isAvailable answers whether the native library is loaded;
         * start {inputSize?, sectorCameras?, panoCameraId?} replaces any running pipeline with a
         * new native session and pipeline; stop releases them and cancels a running probe;
         * probePanoCameraId answers the pano camera id (or -1) from the executor.
         */
        public final void onVisionCall(MethodCall call, MethodChannel.Result result) {
            switch (call.method) {
                case "isAvailable":
                    result.success(TalbevoVisionNative.loaded);
                    return;
                case "start": {
                    Integer inputSize = (Integer) call.argument("inputSize");
                    // A missing inputSize defaults to 640.
                    int size = inputSize != null ? inputSize : 640;
                    List<Integer> cameras = (List<Integer>) call.argument("sectorCameras");
                    // Missing sectorCameras are allowed, but a list must hold exactly four ids.
                    // For example, three ids or an inputSize of 0 are rejected before anything is
                    // released.
                    if (size <= 0 || (cameras != null && cameras.size() != 4)) {
                        result.error("bad_args", "inputSize must be positive and sectorCameras hold 4 ids", null);
                        return;
                    }
                    if (!TalbevoVisionNative.loaded) {
                        result.error("native_unavailable", "kxcore not loaded; 360 vision disabled", null);
                        return;
                    }
                    // The old pipeline is released before the new session is made. If creation
                    // then fails, the holder keeps nothing.
                    release();
                    long handle = TalbevoVisionNative.nativeCreate(size);
                    if (handle <= 0L) {
                        result.error("native_create_failed", "native session not created", null);
                        return;
                    }
                    VisionPipeline visionPipeline = new VisionPipeline(handle, size);
                    if (cameras != null) {
                        int[] ids = new int[4];
                        for (int i = 0; i < 4; i++) ids[i] = cameras.get(i);
                        visionPipeline.setSectorCameras(ids);
                    }
                    Integer pano = (Integer) call.argument("panoCameraId");
                    if (pano != null) visionPipeline.panoCameraId = pano;
                    // Stored before start(), so a stop during start still finds the pipeline to
                    // release.
                    this.pipeline = visionPipeline;
                    visionPipeline.start();
                    result.success(true);
                    return;
                }
                case "stop":
                    // Bumped before release, so the counter has already moved past any probe's
                    // value by the time teardown begins.
                    this.probeGeneration.incrementAndGet();
                    release();
                    result.success(null);
                    return;
                case "probePanoCameraId":
                    // The task receives the incremented generation and the result. This method
                    // returns without replying, so the reply comes from the task.
                    this.executor.execute(new PanoProbeTask(this, this.probeGeneration.incrementAndGet(), result, 0));
                    return;
                default:
                    result.notImplemented();
            }
        }
    }
