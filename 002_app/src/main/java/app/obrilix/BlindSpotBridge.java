/*
 * Keeps process-wide state for the blind-spot camera preview in static fields and forwards
 * blind-spot commands to the bottom-bar overlay service. Each command goes out as a service intent
 * after the IVI overlay is synced. The preview is torn down by stopping the pipeline, releasing
 * the preview surface and texture entry, and then freeing the camera-preview resource lock.
 * Per-side RGBA tints are handed out as copies.
 */
package app.obrilix;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import io.flutter.plugin.common.MethodChannel;
import app.talbevo.bridge.NotificationChannelHelper;
import io.flutter.plugin.common.EventChannel;
import app.vision.BlindSpotPipeline;
import app.vision.Logger;
import app.vision.ResourceLock;

import com.aldalin.talbevo.services.TalbevoBottomBarOverlayService;

import io.flutter.view.TextureRegistry;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Static state of the blind-spot camera preview, plus forwarding of blind-spot
 * commands to the overlay service.
 */
public abstract class BlindSpotBridge {
    /**
     * A single worker thread, so submitted tasks run one at a time in submission order.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static BlindSpotPipeline cameraSession;
    public static Surface previewSurface;
    public static TextureRegistry textureRegistry;
    public static TextureRegistry.SurfaceTextureEntry surfaceEntry;
    /**
     * Wall-clock time of the last actual pipeline stop; it is set only when a session existed.
     */
    public static long stopTimeMillis;
    public static EventChannel.EventSink eventSink;
    public static PreviewStartTask pendingTask;
    public static MethodChannel.Result pendingResult;
    /**
     * -1 and "none" stand for no side being active.
     */
    public static int activeSideIndex = -1;
    public static String activeSide = "none";

    /** The four side tints as RGBA; {@link #colorForSide} hands out copies. */
    public static final float[] rearColor  = {0.000f, 0.000f, 0.250f, 1.0f};
    public static final float[] leftColor  = {0.250f, 0.000f, 0.500f, 1.0f};
    public static final float[] rightColor = {0.500f, 0.000f, 0.750f, 1.0f};
    public static final float[] frontColor = {0.750f, 0.000f, 1.000f, 1.0f};

    /** Forwards a blind-spot command (and optional side) to TalbevoBottomBarOverlayService. */
    public static void forwardBlindSpotCommand(Context ctx, String cmd, String side) {
        OverlayController.syncIviOverlay(ctx);
        Intent i = new Intent(ctx, TalbevoBottomBarOverlayService.class);
        i.putExtra("k", SystemHelper.cachedTag);
        i.setAction("com.aldalin.talbevo.overlay.BLIND_SPOT_CMD");
        i.putExtra("blind_spot_command", cmd);
        // The side extra is added only when given, so a null side leaves it absent rather than
        // null.
        if (side != null) i.putExtra("blind_spot_side", side);
        try {
            // API 26 and later start the service through the foreground-start helper, and earlier
            // versions use startService; any failure is logged, not thrown.
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannelHelper.startForegroundCompat(ctx, i);
            } else {
                ctx.startService(i);
            }
        } catch (Exception e) {
            Logger.warn("TalbevoBlindSpotMain", "forwardBlindSpotCommand failed: ".concat(cmd), e);
        }
    }

    /** Returns a copy of the tint for the side; unknown sides get the left tint. */
    public static float[] colorForSide(String side) {
        // A switch on a String needs side to be non-null; a null value throws
        // NullPointerException.
        switch (side) {
            case "front": return frontColor.clone();
            case "rear": return rearColor.clone();
            case "right": return rightColor.clone();
            case "left":
            default: return leftColor.clone();
        }
    }

    public static void releaseCameraPreview() {
        // The pipeline is stopped before the surface it renders into is released. Each step is
        // skipped when already done, so repeat calls are harmless, and the lock is released on
        // every call.
        if (cameraSession != null) {
            cameraSession.stop();
            cameraSession = null;
            stopTimeMillis = System.currentTimeMillis();
        }
        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }
        if (surfaceEntry != null) {
            surfaceEntry.release();
            surfaceEntry = null;
        }
        ResourceLock.release("camera-preview");
    }
}
