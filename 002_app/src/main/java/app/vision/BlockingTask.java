package app.vision;

import java.util.concurrent.CountDownLatch;

/**
 * Runs the renderer's GL initialization with the given values, stores any exception in the first
 * slot of {@code errors} and always counts down the latch.
 */
public final class BlockingTask implements Runnable {
    public final VehicleRenderer vehicle;
    public final int layer;
    public final int first, last;
    public final Exception[] errors;
    public final CountDownLatch done;

    public BlockingTask(VehicleRenderer vehicle, int layer, int first, int last,
                          Exception[] errors, CountDownLatch done) {
        this.vehicle = vehicle;
        this.layer = layer;
        this.first = first;
        this.last = last;
        this.errors = errors;
        this.done = done;
    }   // BlockingTask.<init>()

    @Override
    public void run() {
        CountDownLatch latch = done;
        try {
            VehicleRenderer.initGl(vehicle, layer, first, last);
        } catch (Exception ex) {
            // Only Exception subclasses are recorded. errors needs at least one slot.
            errors[0] = ex;
        } finally {
            // Counted down in finally, so a thread waiting on the latch is released on success and
            // on failure alike.
            latch.countDown();
        }
    }   // BlockingTask.run()

}   // class BlockingTask
