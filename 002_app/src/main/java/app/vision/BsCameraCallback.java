package app.vision;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;

import java.util.Collections;

/**
 * The blind-spot pipeline's camera callbacks: follows the camera and opens a session, whose
 * callback starts the repeating preview request into the pipeline's preview surface.
 */
public final class BsCameraCallback extends CameraDevice.StateCallback {
    public final BlindSpotPipeline pipeline;

    public BsCameraCallback(BlindSpotPipeline pipeline) {
        this.pipeline = pipeline;
    }

    @Override
    public void onOpened(CameraDevice camera) {
        BlindSpotPipeline p = pipeline;
        if (p.released || p.previewSurface == null) { camera.close(); return; }
        p.cameraDevice = camera;
        try {
            camera.createCaptureSession(Collections.singletonList(p.previewSurface), new SessionCallback(p), p.glHandler);
        } catch (Exception e) {
            Logger.warn("TalbevoBSPipeline", "createCaptureSession failed: " + e.getMessage());
        }
    }

    @Override
    public void onDisconnected(CameraDevice camera) {
        camera.close();
        if (pipeline.cameraDevice == camera) pipeline.cameraDevice = null;
    }

    @Override
    public void onError(CameraDevice camera, int error) {
        Logger.warn("TalbevoBSPipeline", "camera " + camera.getId() + " error " + error);
        onDisconnected(camera);
    }

    /** Starts the preview once the session is configured. */
    public static final class SessionCallback extends CameraCaptureSession.StateCallback {
        public final BlindSpotPipeline pipeline;

        public SessionCallback(BlindSpotPipeline pipeline) {
            this.pipeline = pipeline;
        }

        @Override
        public void onConfigured(CameraCaptureSession session) {
            BlindSpotPipeline p = pipeline;
            if (p.released || p.cameraDevice == null) { session.close(); return; }
            p.captureSession = session;
            try {
                CaptureRequest.Builder builder = p.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                builder.addTarget(p.previewSurface);
                session.setRepeatingRequest(builder.build(), null, p.glHandler);
                Logger.info("TalbevoBSPipeline", "preview started for cameraId=" + p.cameraId);
            } catch (Exception e) {
                Logger.warn("TalbevoBSPipeline", "preview request failed: " + e.getMessage());
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            Logger.warn("TalbevoBSPipeline", "session configure failed for cameraId=" + pipeline.cameraId);
        }
    }
}
