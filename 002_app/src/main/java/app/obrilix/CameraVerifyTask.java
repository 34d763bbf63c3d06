/*
 * Checks whether the camera the controller last opened for a side is delivering frames. If it is
 * not, the task stops that camera, clears it on the controller, and calls tryCamera with the next
 * attempt number.
 */
package app.obrilix;

import app.vision.Logger;

public final class CameraVerifyTask implements Runnable {
    public final BlindSpotController controller;
    public final int cameraId;
    public final String side;
    public final int[] cameraIds;
    public final int attempt;
    public final boolean retryOnFail;

    public CameraVerifyTask(BlindSpotController controller, int cameraId, String side, int[] cameraIds, int attempt, boolean retryOnFail) {
        this.controller = controller;
        this.cameraId = cameraId;
        this.side = side;
        this.cameraIds = cameraIds;
        this.attempt = attempt;
        this.retryOnFail = retryOnFail;
    }

    @Override
    public void run() {
        BlindSpotController blindSpotController = controller;
        int camId = cameraId;
        String sideStr = side;
        int[] ids = cameraIds;
        int attemptNum = attempt;
        boolean retry = retryOnFail;
        // A null camera means it was already torn down, so nothing is verified or retried.
        if (blindSpotController.camera == null) return;
        // cameraOpen being true is taken as proof of frames, and the task ends without retrying.
        if (blindSpotController.camera.cameraOpen) {
            Logger.info("TalbevoBlindSpot", "cameraId=" + camId + " confirmed working for side=" + sideStr);
            return;
        }
        Logger.info("TalbevoBlindSpot", "cameraId=" + camId + " produced no frames, trying next");
        blindSpotController.camera.stop();
        // The camera is cleared before tryCamera runs, so the next attempt starts with no camera
        // open; attempt is raised by one (e.g. 0 becomes 1) and retryOnFail passes through
        // unchanged.
        blindSpotController.camera = null;
        blindSpotController.tryCamera(ids, attemptNum + 1, sideStr, retry);
    }
}
