/*
 * Applies one boolean to one of six renderer settings, chosen by mode. Every branch does nothing
 * once the renderer is released, and any mode other than 0 to 5 does nothing at all. Modes 0 and 3
 * act only when the value actually changes. Mode 1 always logs and requests a frame, but updates
 * its fade state only on a change. Modes 2, 4 and 5 write their value without checking for a
 * change. Mode 4 requests no frame.
 */
package app.vision;

import android.os.SystemClock;

/**
 * Runnable whose {@code mode} selects the update: modes 0 to 5 change a renderer flag with the
 * boolean {@code enabled} unless the renderer is released.
 */
public final class VehicleToggleTask implements Runnable {
    public final VehicleRenderer vehicle;
    public final int mode;
    /**
     * Every mode reads this value. Nothing in run writes it.
     */
    public boolean enabled;

    public VehicleToggleTask(VehicleRenderer vehicle, boolean enabled, int mode) {
        this.mode = mode;
        this.vehicle = vehicle;
        this.enabled = enabled;
    }   // VehicleToggleTask.<init>()

    @Override
    public void run() {
        switch (mode) {
            case 0 -> {
                // Because of the change test, setting the same value again neither logs nor
                // redraws.
                if (!vehicle.released && vehicle.reflectionEnabled != enabled) {
                    vehicle.reflectionEnabled = enabled;
                    Logger.info("TalbevoGlesVehicle",
                            "Reflection " + (enabled ? "enabled" : "disabled"));
                    vehicle.scheduleFrame();
                }
            }
            case 1 -> {
                if (!vehicle.released && vehicle.drivePass != null) {
                    if (vehicle.drivePass.enabled != enabled) {
                        vehicle.drivePass.enabled = enabled;
                        // On a change, the overlay is marked as fading out when disabled, and the
                        // change time is stamped with SystemClock.uptimeMillis.
                        vehicle.drivePass.fadingOut = !enabled;
                        vehicle.drivePass.toggledAtMs = SystemClock.uptimeMillis();
                        Logger.info("TalbevoDriveOverlayPass", "setEnabled " + enabled);
                    }
                    // This log line and the frame request run even when the value was unchanged.
                    Logger.info("TalbevoGlesVehicle",
                            "Drive overlay " + (enabled ? "enabled" : "disabled"));
                    vehicle.scheduleFrame();
                }
            }
            case 2 -> {
                if (!vehicle.released && vehicle.drivePass != null) {
                    // This is written with no change test and no log.
                    vehicle.drivePass.active = enabled;
                    vehicle.scheduleFrame();
                }
            }
            case 3 -> {
                // This also requires the headlight pass to be allocated, and does nothing when the
                // value matches.
                if (!vehicle.released && vehicle.headlightPass != null
                            && vehicle.headlightPass.visible != enabled) {
                    vehicle.headlightPass.visible = enabled;
                    Logger.info("TalbevoGlesVehicle",
                            "Headlight glow " + (enabled ? "enabled" : "disabled"));
                    vehicle.scheduleFrame();
                }
            }
            case 4 -> {
                if (!vehicle.released) {
                    // This only gates touch handling in TouchInputTask. No frame is requested.
                    vehicle.cameraEnabled = enabled;
                }
            }
            case 5 -> {
                if (!vehicle.released) {
                    // Enabled gives 5.0 and disabled gives 1.0. The value is written and a frame
                    // is requested even if it is unchanged.
                    vehicle.keyLight = enabled ? 5.0f : 1.0f;
                    vehicle.scheduleFrame();
                }
            }
        }
    }   // VehicleToggleTask.run()

}   // class VehicleToggleTask
