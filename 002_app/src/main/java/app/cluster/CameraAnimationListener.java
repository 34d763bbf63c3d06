package app.cluster;

import android.animation.ValueAnimator;

import com.aldalin.talbevo.TalbevoClusterMapActivity;

/**
 * Moves the puck and the camera along one linear glide between two fixes. Frames closer than 32 ms
 * of play time are skipped (lastFrameTime starts at -32 so the first one draws); the last always draws.
 */
public final class CameraAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    public final TalbevoClusterMapActivity activity;
    public final double startLat;
    public final double endLat;
    public final double startLng;
    public final double endLng;
    public final double bearingStart;
    public final double bearingDelta;
    public final double zoomStart;
    public final double zoomEnd;

    public CameraAnimationListener(TalbevoClusterMapActivity activity, double startLat, double endLat,
                                   double startLng, double endLng, double bearingStart, double bearingDelta,
                                   double zoomStart, double zoomEnd) {
        this.activity = activity;
        this.startLat = startLat;
        this.endLat = endLat;
        this.startLng = startLng;
        this.endLng = endLng;
        this.bearingStart = bearingStart;
        this.bearingDelta = bearingDelta;
        this.zoomStart = zoomStart;
        this.zoomEnd = zoomEnd;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        float fraction = animation.getAnimatedFraction();
        long playTime = animation.getCurrentPlayTime();
        if (fraction < 1.0f && playTime - activity.lastFrameTime < 32L) return;
        activity.lastFrameTime = playTime;
        activity.moveCamera(startLat + (endLat - startLat) * fraction, startLng + (endLng - startLng) * fraction,
                bearingStart + bearingDelta * fraction, zoomStart + (zoomEnd - zoomStart) * fraction);
    }
}
