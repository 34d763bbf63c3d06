package app.vision;

import java.util.concurrent.CountDownLatch;

/**
 * Runs the renderer's GL initialization with the given values, stores any exception in the first
 * slot of {@code errors} and always counts down the latch.
 */
public final class VehicleGlInitTask implements Runnable {
    public final VehicleRenderer vehicle;
    public final int tier;
    public final int width, height;
    public final Exception[] errors;
    public final CountDownLatch done;

    public VehicleGlInitTask(VehicleRenderer vehicle, int tier, int width, int height,
                          Exception[] errors, CountDownLatch done) {
        this.vehicle = vehicle;
        this.tier = tier;
        this.width = width;
        this.height = height;
        this.errors = errors;
        this.done = done;
    }   // VehicleGlInitTask.<init>()

    @Override
    public void run() {
        try {
            VehicleRenderer.initGl(vehicle, tier, width, height);
        } catch (Exception ex) {
            // Only Exception subclasses are recorded. errors needs at least one slot.
            errors[0] = ex;
        } finally {
            // Counted down in finally, so a thread waiting on the latch is released on success and
            // on failure alike.
            done.countDown();
        }
    }   // VehicleGlInitTask.run()

}   // class VehicleGlInitTask
