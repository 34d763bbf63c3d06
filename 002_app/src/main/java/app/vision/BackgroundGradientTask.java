/*
 * Applies a background gradient on the renderer's thread. Each of the eight doubles is narrowed to
 * float and passed through BackgroundPass.sanitize before it is written into the renderer's
 * background pass. Stops are then checked for order, the pass is marked dirty, the change is
 * logged and a frame is requested.
 */
package app.vision;

/**
 * Runnable that carries three top values, three bottom values and two stop values for the
 * renderer's background gradient and applies them to the background pass.
 */
public final class BackgroundGradientTask implements Runnable {
    public final VehicleRenderer vehicle;
    public final double topX, topY, topZ;
    public final double bottomX, bottomY, bottomZ;
    public final double stop0, stop1;

    public BackgroundGradientTask(VehicleRenderer vehicle,
                           double topX, double topY, double topZ,
                           double bottomX, double bottomY, double bottomZ,
                           double stop0, double stop1) {
        this.vehicle = vehicle;
        this.topX = topX; this.topY = topY; this.topZ = topZ;
        this.bottomX = bottomX; this.bottomY = bottomY; this.bottomZ = bottomZ;
        this.stop0 = stop0; this.stop1 = stop1;
    }

    @Override
    public void run() {
        // If the renderer is released or has no background pass, the task is dropped, not retried,
        // and no frame is requested.
        if (!vehicle.released && vehicle.backgroundPass != null) {
            BackgroundPass pass = vehicle.backgroundPass;
            pass.topX = BackgroundPass.sanitize((float) topX);
            pass.topY = BackgroundPass.sanitize((float) topY);
            pass.topZ = BackgroundPass.sanitize((float) topZ);
            pass.bottomX = BackgroundPass.sanitize((float) bottomX);
            pass.bottomY = BackgroundPass.sanitize((float) bottomY);
            pass.bottomZ = BackgroundPass.sanitize((float) bottomZ);
            pass.stop0 = BackgroundPass.sanitize((float) stop0);
            pass.stop1 = BackgroundPass.sanitize((float) stop1);
            // Stops out of order fall back to the full range
            if (pass.stop1 <= pass.stop0) {
                // Equal stops also reset, since the test is <=: sanitized stops 0.7 and 0.3, or
                // 0.5 and 0.5, both become 0 and 1.
                pass.stop0 = 0.0f;
                pass.stop1 = 1.0f;
            }
            pass.dirty = true;
            // The log shows the raw doubles passed in, not the sanitized or reset values stored in
            // the pass.
            Logger.info("TalbevoGlesVehicle", "Background gradient updated top=("
                    + topX + "," + topY + "," + topZ + ") bottom=("
                    + bottomX + "," + bottomY + "," + bottomZ + ") stops=["
                    + stop0 + "," + stop1 + "]");
            vehicle.scheduleFrame();
        }
    }

}   // class BackgroundGradientTask
