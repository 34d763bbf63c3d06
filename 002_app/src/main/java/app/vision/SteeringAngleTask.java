package app.vision;

/**
 * Runnable that carries an {@code angle} for the drive-overlay pass; clamped to ±780 when applied
 * and ignored when the drive-overlay pass is not allocated yet.
 */
public final class SteeringAngleTask implements Runnable {
    public final VehicleRenderer vehicle;
    public final double angle;

    public SteeringAngleTask(VehicleRenderer vehicle, double angle) {
        this.vehicle = vehicle;
        this.angle = angle;
    }

    @Override
    public void run() {
        if (!vehicle.released && vehicle.drivePass != null) {
            // Clamped to -780..780 after narrowing to float, so 900 becomes 780. NaN fails both
            // tests and passes through unchanged.
            float clamped = (float) angle;
            if (clamped > 780.0f) {
                clamped = 780.0f;
            } else if (clamped < -780.0f) {
                clamped = -780.0f;
            }
            vehicle.drivePass.steeringAngle = clamped;
            vehicle.scheduleFrame();
        }
    }

}   // class SteeringAngleTask
