package app.vision;

import java.util.ArrayList;
import java.util.List;
import talbevo.cluster.AcListener;

/**
 * Runnable whose {@code mode} selects the work: mode 0 sets the drive-overlay level, mode 1 sets
 * the renderer's GL tier clamped to 0..2, and mode 2 iterates a copy of a callback list and invokes
 * {@link V.RenderCallback#onDeactivate() onDeactivate} on each entry when {@code value} is 1, else
 * {@link V.RenderCallback#onActivate() onActivate}.
 */
public final class VehicleCallbackTask implements Runnable {
    public final int mode;
    public final Object target;
    public final int value;

    public VehicleCallbackTask(VehicleRenderer vehicle, int value, int mode) {
        this.mode = mode;
        target = vehicle;
        this.value = value;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0 -> {
                VehicleRenderer vehicle = (VehicleRenderer) target;
                if (!vehicle.released && vehicle.drivePass != null) {
                    // Negative levels become 0: -3 gives 0, and 4 stays 4.
                    vehicle.drivePass.level = Math.max(0, value);
                    vehicle.scheduleFrame();
                }
            }
            case 1 -> {
                VehicleRenderer vehicle = (VehicleRenderer) target;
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
            default -> {
                // Only the list constructor makes target a list. A task built with a renderer and
                // a mode of 2 or above fails this cast.
                ArrayList<V.RenderCallback> callbacks = (ArrayList<V.RenderCallback>) target;
                // The size is read once. The list is a copy taken at construction, so later
                // changes to the caller's list are not seen.
                int n = callbacks.size();
                if (value == 1) {
                    for (int i = 0; i < n; i++) callbacks.get(i).onDeactivate();
                } else {
                    for (int i = 0; i < n; i++) callbacks.get(i).onActivate();
                }
            }
        }
    }

    public VehicleCallbackTask(List initCallbacks, int value, Throwable unused) {
        mode = 2;
        AcListener.requireNonNull("initCallbacks cannot be null", initCallbacks);
        // Copied here so run iterates a fixed snapshot.
        target = new ArrayList<>(initCallbacks);
        this.value = value;
    }

}   // class VehicleCallbackTask
