package app.vision;

import android.view.Choreographer;

/**
 * Runnable whose {@code mode} selects the renderer operation: {@code 0} clears the body tint flag
 * so the model default is used, {@code 1} removes the Choreographer frame callback, and any other
 * value requests a render again.
 */
public final class RenderStateTask implements Runnable {
    public final int mode;
    public final VehicleRenderer vehicle;

    public RenderStateTask(VehicleRenderer vehicle, int mode) {
        this.mode = mode;
        this.vehicle = vehicle;
    }   // RenderStateTask.<init>()

    @Override
    public void run() {
        switch (mode) {
            case 0 -> {
                if (!vehicle.released) {
                    // Cleared without a change check, so a frame is requested even when the tint
                    // was already off.
                    vehicle.tintEnabled = false;
                    Logger.info("TalbevoGlesVehicle", "Body tint cleared (model default)");
                    vehicle.scheduleFrame();
                }
            }
            case 1 -> {
                if (!vehicle.released) {
                    Choreographer choreographer = vehicle.choreographer;
                    if (choreographer != null && vehicle.frameCallback != null) {
                        choreographer.removeFrameCallback(vehicle.frameCallback);
                    }
                    // Reset even when there was no choreographer or callback to remove.
                    vehicle.frameScheduled = false;
                    vehicle.logBreadcrumb("paused \u2014 choreographer callback removed");
                }
            }
            default -> {
                // Any mode other than 0 and 1 resumes. In every mode a released renderer is
                // ignored.
                if (!vehicle.released) {
                    vehicle.logBreadcrumb("resumed \u2014 requesting render");
                    vehicle.scheduleFrame();
                }
            }
        }
    }   // RenderStateTask.run()

}   // class RenderStateTask
