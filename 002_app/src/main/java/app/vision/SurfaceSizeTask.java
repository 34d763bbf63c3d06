package app.vision;

import android.graphics.SurfaceTexture;

/**
 * Runnable that carries new viewport dimensions ({@code width} and {@code height}, each at least 1
 * when applied), updates the surface texture's default buffer size and requests a frame.
 */
public final class SurfaceSizeTask implements Runnable {
    public final VehicleRenderer vehicle;
    public final int width, height;

    public SurfaceSizeTask(VehicleRenderer vehicle, int width, int height) {
        this.vehicle = vehicle;
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {
        if (vehicle.released) return;
        // Zero or negative sizes become 1, so 0 by 720 gives 1 by 720.
        vehicle.viewportWidth = Math.max(1, width);
        vehicle.viewportHeight = Math.max(1, height);
        SurfaceTexture surfaceTexture = vehicle.surfaceTexture;
        if (surfaceTexture != null) {
            try {
                surfaceTexture.setDefaultBufferSize(vehicle.viewportWidth, vehicle.viewportHeight);
            } catch (Throwable t) {
                vehicle.logBreadcrumb("setDefaultBufferSize failed: " + t.getClass().getSimpleName());
            }
        }
        // Requested even when there is no surface texture yet.
        vehicle.scheduleFrame();
    }

}   // class SurfaceSizeTask
