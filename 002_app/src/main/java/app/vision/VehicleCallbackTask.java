package app.vision;

/**
 * Runnable whose {@code mode} selects the work: mode 0 sets the drive-overlay level, mode 1 sets
 * the renderer's GL tier clamped to 0..2.
 */
public final class VehicleCallbackTask implements Runnable {
    public final int mode;
    public final VehicleRenderer vehicle;
    public final int value;

    public VehicleCallbackTask(VehicleRenderer vehicle, int value, int mode) {
        this.mode = mode;
        this.vehicle = vehicle;
        this.value = value;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0 -> {
                if (!vehicle.released && vehicle.drivePass != null) {
                    // Negative levels become 0: -3 gives 0, and 4 stays 4.
                    vehicle.drivePass.level = Math.max(0, value);
                    vehicle.scheduleFrame();
                }
            }
            case 1 -> {
                if (!vehicle.released) {
                    // Clamped to 0..2: 5 gives 2, and -1 gives 0.
                    int tier = value;
                    if (tier < 0) {
                        tier = 0;
                    } else if (tier > 2) {
                        tier = 2;
                    }
                    vehicle.glTier = tier;
                }
            }
        }
    }

}   // class VehicleCallbackTask
