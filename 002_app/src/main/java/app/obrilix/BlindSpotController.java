/*
 * Drives a side blind-spot camera view from turn-signal and speed events delivered by the HAL
 * client. subscribeLightTopics registers the listeners. startSide records and broadcasts the
 * active side, then hands a list of candidate camera ids to tryCamera. tryCamera builds a
 * BlindSpotPipeline with crop and texture rectangles for either a panorama or a plain camera, and
 * posts a delayed verification task. stopCamera and disposeInstance tear everything down. The
 * static instance, the static camera-id settings and the main-looper handler are shared with the
 * tasks this class posts.
 */
package app.obrilix;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import app.bridge.ActionRunnable;
import app.bridge.DelayedEmit;
import app.common.Strings;
import app.vision.BlindSpotPipeline;
import app.vision.HalApiClient;
import app.vision.Logger;

import com.aldalin.talbevo.listeners.TalbevoBlindSpotStateReceiver;
import com.aldalin.talbevo.services.TalbevoBottomBarOverlayService;

import java.util.Arrays;
import java.util.List;

public final class BlindSpotController {
    /**
     * Default candidate order for each side when neither a user id nor a panorama id is set; ids 1
     * and 0 are late fallbacks on both sides.
     */
    public static final int[] leftCameraIds  = {4, 2, 1, 0};
    public static final int[] rightCameraIds = {5, 3, 1, 0};

    /**
     * A negative value means there is no panorama camera; once set, the id goes first in the
     * default lists and makes tryCamera use the wide panorama geometry.
     */
    public static int panoramaCameraId = -1;

    /**
     * Negative means unset; a value of zero or more replaces all defaults for that side with that
     * single candidate.
     */
    public static int userLeftCameraId  = -1;
    public static int userRightCameraId = -1;

    /**
     * Crop rectangles are {left, top, right, bottom} fractions: tryCamera takes width as index 2
     * minus index 0 and height as index 3 minus index 1. The panorama side crops each cover 0.1 of
     * the 5120-wide canvas.
     */
    public static final float[] leftPanoCropRect      = {0.25f, 0f, 0.35f, 1f};
    public static final float[] rightPanoCropRect     = {0.65f, 0f, 0.75f, 1f};
    public static final float[] leftPanoTexRect       = {0.375f, 0.5f};
    public static final float[] rightPanoTexRect      = {0.625f, 0.5f};
    public static final float[] panoTexRect           = {0.25f, 1f};

    /**
     * Plain-camera crops take the outer 35% of the 1280-wide canvas on each side. tryCamera clones
     * these arrays before use because it rewrites the vertical bounds for rotated cameras, and the
     * shared statics must stay unchanged.
     */
    public static final float[] leftCropRect       = {0f, 0f, 0.35f, 1f};
    public static final float[] rightCropRect      = {0.65f, 0f, 1f, 1f};
    public static final float[] centerTexRect      = {0.5f, 0.5f};
    public static final float[] fullTexRect        = {1f, 1f};

    public static final List<String> lightTopics = Arrays.asList(
            "light.onLightOn",
            "light.onLightOff");
    public static final List<String> speedTopics = Arrays.asList(
            "speed.onSpeedChanged");

    public TurnSignalListener lightListener;
    public BodyworkEventListener speedListener;

    public final Context context;
    /**
     * The pending runnable posted on handler, kept so cancelTimeout can remove exactly this one
     * before another is scheduled.
     */
    public ActionRunnable timeoutTask;

    public BlindSpotPipeline camera;
    public Surface surface;
    public String activeSide;
    public boolean pendingSwitch;
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Last known speed; -1 means no reading, and DeferredTask never suppresses the view on that
     * value. unsubscribeLightTopics resets it to -1.
     */
    public volatile double speed = -1;

    public static BlindSpotController instance;

    public BlindSpotController(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Capture size depends only on rotation: 90 or 270 gives 640x480, and any other value gives
     * 512x960, including 0 when no overlay service exists.
     */
    public static int[] cameraSizeForRotation(int rotationDeg) {
        return (rotationDeg == 90 || rotationDeg == 270)
                ? new int[]{640, 480}
                : new int[]{512, 960};
    }

    /**
     * Order matters: the pending timeout and HAL subscriptions are dropped first, then activeSide
     * is sampled before stopCamera clears it. That way the "none" side broadcast goes out only if
     * a side was actually showing.
     */
    public static void disposeInstance() {
        if (instance == null) return;
        instance.cancelTimeout();
        instance.unsubscribeLightTopics();
        boolean wasActive = instance.activeSide != null;
        instance.stopCamera();

        if (instance.camera != null) {
            instance.camera.released = true;
            instance.camera.stop();
            instance.camera = null;
        }
        // A broadcast failure is only logged, so instance is still cleared afterwards.
        if (wasActive) {
            try {
                Intent broadcastIntent = new Intent(
                        instance.context,
                        TalbevoBlindSpotStateReceiver.class);
                broadcastIntent.putExtra("side", "none");
                instance.context.sendBroadcast(broadcastIntent);
            } catch (Exception e) { Strings.logFailure(e, new StringBuilder("dispose state relay failed: "), "TalbevoBlindSpot"); }
        }
        instance = null;
    }

    public final void cancelTimeout() {
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }
    }

    /**
     * Returns early while lightListener is set, so repeated calls are harmless. If the HAL client
     * is missing, nothing is registered and lightListener stays null, so a later call can try
     * again. The speed listener is added only when it is absent.
     */
    public final void subscribeLightTopics() {
        if (lightListener != null) return;

        HalApiClient client = HalDaemonManager.halClient;
        if (client == null) {
            Logger.warn("TalbevoBlindSpot", "subscribeHalLightTopics: HAL client not available");
            return;
        }
        long subscribedAt = System.currentTimeMillis();
        lightListener = new TurnSignalListener(this, subscribedAt);
        client.subscribe(lightTopics, lightListener);
        Logger.info("TalbevoBlindSpot", "subscribeHalLightTopics: subscribed to light.onLightOn / light.onLightOff");
        if (speedListener == null) {
            speedListener = new BodyworkEventListener(0, this);
            client.subscribe(speedTopics, speedListener);
            Logger.info("TalbevoBlindSpot", "subscribeHalLightTopics: subscribed to speed.onSpeedChanged");
        }
    }

    /**
     * Does nothing unless lightListener is set. Both listener references are cleared even when the
     * client is gone, so the next subscribe registers fresh listeners.
     */
    public final void unsubscribeLightTopics() {
        if (lightListener == null) return;

        HalApiClient client = HalDaemonManager.halClient;
        if (client != null) {
            client.unsubscribe(lightTopics, lightListener);
            if (speedListener != null) {
                client.unsubscribe(speedTopics, speedListener);
            }
        }
        lightListener = null;
        speedListener = null;
        speed = -1;
        Logger.info("TalbevoBlindSpot", "unsubscribeHalLightTopics: unsubscribed");
    }

    /**
     * Both steps are guarded, so calling this while idle just leaves activeSide null; the log line
     * appears only when a side was set.
     */
    public final void stopCamera() {
        if (camera != null) {
            camera.stop();
            camera = null;
        }
        if (activeSide != null) {
            Logger.info("TalbevoBlindSpot",
                    "Camera stopped: side=" + activeSide);
        }
        activeSide = null;
    }

    /**
     * Any running pipeline is stopped before activeSide changes. Only "left" selects the left
     * settings; any other string is treated as right. With panoramaCameraId 7 and side "left", the
     * candidates are {7, 4, 2, 0}; with no panorama id they are {4, 2, 1, 0}.
     */
    public final void startSide(String side) {
        pendingSwitch = false;
        if (camera != null) stopCamera();

        int userCamId = "left".equals(side) ? userLeftCameraId : userRightCameraId;

        activeSide = side;
        final String _side = side;

        // The side is broadcast before any camera is tried, so it goes out even if every candidate
        // later fails.
        broadcastSideState(_side);

        if (userCamId >= 0) {
            Logger.info("TalbevoBlindSpot", "Using user-configured cameraId=" + userCamId + " for side=" + _side);
            // A single user-configured id still gets the second pass in tryCamera.
            tryCamera(new int[]{userCamId}, 0, _side, false);
        } else {
            int[] defaults = panoramaCameraId >= 0
                    ? (("left".equals(_side))
                    ? new int[]{panoramaCameraId, 4, 2, 0}
                    : new int[]{panoramaCameraId, 5, 3, 0})
                    : ("left".equals(_side) ? leftCameraIds : rightCameraIds);
            tryCamera(defaults, 0, _side, false);
        }
    }

    /**
     * Sends an explicit broadcast to the state receiver with the side extra. Failures are logged
     * and swallowed, and the DelayedEmit is posted to the main handler either way.
     */
    public final void broadcastSideState(final String side) {
        final Context ctx = context;
        try {
            Intent broadcastIntent = new Intent(
                    ctx, TalbevoBlindSpotStateReceiver.class);
            broadcastIntent.putExtra("side", side);
            ctx.sendBroadcast(broadcastIntent);
        } catch (Exception e) { Strings.logFailure(e, new StringBuilder("blind-spot state relay failed: "), "TalbevoBlindSpot"); }
        handler.post(new DelayedEmit(this, 13, side));
    }

    /**
     * Each call uses one candidate index. Past the end of the list, the first pass restarts from
     * index 0 with isRetry set; past the end with isRetry already set, it logs and stops.
     * Advancing to the next index is left to the posted CameraVerifyTask, which receives the list,
     * the index and the retry flag.
     */
    public final void tryCamera(final int[] camIds, final int index,
                           final String side, boolean isRetry) {
        if (index >= camIds.length) {
            if (!isRetry) {
                Logger.info("TalbevoBlindSpot",
                        "All camera IDs failed for side=" + side + " — one retry pass (camera may have just been released)");
                tryCamera(camIds, 0, side, true);
            } else {
                Logger.warn("TalbevoBlindSpot",
                        "All camera IDs exhausted for side=" + side + " — no working camera found");
            }
            return;
        }

        int camId = camIds[index];
        int rotationDeg; boolean flipH;

        TalbevoBottomBarOverlayService sinst = TalbevoBottomBarOverlayService.instance;
        // With no overlay service instance, rotation is 0 and no horizontal flip is applied.
        rotationDeg = sinst == null ? 0 : ("left".equals(side) ? sinst.leftRotationDeg : sinst.rightRotationDeg);
        flipH = sinst != null && ("left".equals(side) ? sinst.leftFlipH : sinst.rightFlipH);

        // Only the exact panorama id selects the panorama geometry; the other ids in the same list
        // use the plain 1280x960 layout.
        boolean isPanoCam = panoramaCameraId >= 0 && camId == panoramaCameraId;

        int canvasW;
        int canvasH;
        float[] effPos;
        float[] effPost;
        float[] effPost2;

        // The two paths differ in canvas width (5120 vs 1280), crop and texture arrays. effPost
        // and effPost2 are shared statics passed without copying and are not modified here.
        if (isPanoCam) {
            canvasW = 5120;
            canvasH = 960;
            effPos  = "left".equals(side) ? leftPanoCropRect.clone() : rightPanoCropRect.clone();
            effPost = "left".equals(side) ? leftPanoTexRect : rightPanoTexRect;
            effPost2 = panoTexRect;
        } else {
            canvasW = 1280;
            canvasH = 960;
            effPos  = "left".equals(side) ? leftCropRect.clone() : rightCropRect.clone();
            effPost = centerTexRect;
            effPost2 = fullTexRect;
        }

        // Rotated camera: shrink the vertical crop around its center to keep a 4:3 aspect.
        if (rotationDeg == 90 || rotationDeg == 270) {
            // Example: the plain left crop spans 0.35 of 1280, which is 448 px; 448 × 4/3 / 960 ≈
            // 0.622, below the full height of 1. The crop therefore becomes 0.189 to 0.811 around
            // centre 0.5. For the panorama left crop, 0.1 × 5120 = 512 px gives ≈ 0.711, so 0.144
            // to 0.856.
            float newH = Math.min((effPos[2] - effPos[0]) * canvasW * 4f / 3f / canvasH,
                    effPos[3] - effPos[1]);
            float centerY = (effPos[1] + effPos[3]) * 0.5f;
            float halfH = newH * 0.5f;
            effPos[1] = centerY - halfH;
            effPos[3] = centerY + halfH;
        }

        Logger.info("TalbevoBlindSpot", "Trying cameraId=" + camId + " for side=" + side + " (candidate " + (index+1) + "/" + camIds.length + ") pano=" + isPanoCam + " input=" + canvasW + "x" + canvasH + " rotationDeg=" + rotationDeg + " flipH=" + flipH);
        int[] cameraSize = cameraSizeForRotation(rotationDeg);
        // Replaces the camera field with a new pipeline; rounded corners are set before start.
        camera = new BlindSpotPipeline();
        camera.roundedCorners = true;
        camera.start(camId, cameraSize[0], cameraSize[1], canvasW, canvasH,
                effPos, effPost, effPost2, rotationDeg, flipH);

        // The output surface is attached only if one is already stored; otherwise none is set
        // here.
        if (surface != null) camera.setOutputSurfaceAsync(surface);

        // After 1.5 s the verification runs on the main thread with this attempt's id, side,
        // candidate list, index and retry flag.
        handler.postDelayed(new CameraVerifyTask(this, camId,
                side, camIds, index, isRetry), 1500);
    }
}
