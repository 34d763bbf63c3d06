package app.obrilix;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import io.flutter.plugin.common.MethodChannel;
import app.vision.BlindSpotPipeline;
import app.vision.Logger;
import app.vision.ResourceLock;

import java.util.HashMap;

/**
 * Starts the in-app blind-spot preview of one camera into a new Flutter texture and answers
 * {textureId}, or the error "busy" while the 360 vision holds the camera. Runs on the main thread.
 */
public final class PreviewStartTask implements Runnable {
    public final int cameraId;
    public final String side;
    public final MethodChannel.Result result;

    public PreviewStartTask(int cameraId, String side, MethodChannel.Result result) {
        this.cameraId = cameraId;
        this.side = side;
        this.result = result;
    }

    @Override
    public void run() {
        if (BlindSpotBridge.pendingTask == this) {
            BlindSpotBridge.pendingTask = null;
            BlindSpotBridge.pendingResult = null;
        }
        BlindSpotBridge.releaseCameraPreview();
        if (!ResourceLock.tryAcquire("camera-preview")) {
            result.error("busy", "camera held by " + ResourceLock.owner.get(), null);
            return;
        }
        if (BlindSpotBridge.textureRegistry == null) {
            ResourceLock.release("camera-preview");
            result.error("no_registry", "Flutter TextureRegistry not ready", null);
            return;
        }
        BlindSpotBridge.surfaceEntry = BlindSpotBridge.textureRegistry.createSurfaceTexture();
        SurfaceTexture texture = BlindSpotBridge.surfaceEntry.surfaceTexture();
        texture.setDefaultBufferSize(1280, 960);
        BlindSpotBridge.previewSurface = new Surface(texture);
        BlindSpotPipeline pipeline = new BlindSpotPipeline();
        pipeline.start(cameraId, 1280, 960, 1280, 960, new float[]{0f, 0f, 1f, 1f},
                BlindSpotController.centerTexRect, BlindSpotController.fullTexRect, 0, false);
        pipeline.setOutputSurfaceAsync(BlindSpotBridge.previewSurface);
        BlindSpotBridge.cameraSession = pipeline;
        BlindSpotBridge.activeSide = side;
        Logger.info("TalbevoBlindSpotMain", "preview started cameraId=" + cameraId + " side=" + side);
        HashMap<String, Object> out = new HashMap<>();
        out.put("textureId", BlindSpotBridge.surfaceEntry.id());
        result.success(out);
    }
}
