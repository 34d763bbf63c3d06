package app.vision;

import android.os.SystemClock;

/**
 * Runnable that carries a single touch event (action code {@code action}: 0 = down, 1 = up,
 * 2 = move) and its (x, y) position; while touch input is enabled on the renderer, a move after a
 * down changes the camera angles.
 */
public final class TouchInputTask implements Runnable {
    public final VehicleRenderer vehicle;
    public final int action;
    public final float x, y;

    public TouchInputTask(VehicleRenderer vehicle, int action, float x, float y) {
        this.vehicle = vehicle;
        this.action = action;
        this.x = x;
        this.y = y;
    }

    @Override
    public void run() {
        // Every action is ignored after release or while cameraEnabled is false. Action codes
        // other than 0, 1 and 2 are ignored too.
        if (!vehicle.released && vehicle.cameraEnabled) {
            if (action == 0) {
                vehicle.orbitEnabled = true;
                // A down only records the position in lastTouchX and lastTouchY as the reference
                // for later moves. No frame is requested.
                vehicle.lastTouchX = x;
                vehicle.lastTouchY = y;
                vehicle.logBreadcrumb("touch down x=" + x + " y=" + y);
            } else if (action == 1) {
                vehicle.orbitEnabled = false;
                vehicle.logBreadcrumb("touch up x=" + x + " y=" + y);
            } else if (action == 2 && vehicle.orbitEnabled) {
                float dx = x - vehicle.lastTouchX;
                float dy = y - vehicle.lastTouchY;
                vehicle.lastTouchX = x;
                vehicle.lastTouchY = y;
                // Example: dx 10 adds 3.2 to orbitTheta, and dy 10 takes 2.4 from orbitPhi,
                // which stays within -35..89.
                vehicle.orbitTheta += 0.32f * dx;
                vehicle.orbitPhi = VehicleRenderer.clamp(
                        vehicle.orbitPhi - 0.24f * dy, -35.0f, 89.0f);
                long now = SystemClock.elapsedRealtime();
                // Move logging is throttled to one line per 250 ms
                if (now - vehicle.lastDrawNanos >= 250L) {
                    vehicle.lastDrawNanos = now;
                    vehicle.logBreadcrumb("touch move dx=" + dx + " dy=" + dy
                            + " theta=" + vehicle.orbitTheta + " phi=" + vehicle.orbitPhi);
                }
                vehicle.scheduleFrame();
            }
        }
    }   // TouchInputTask.run()

}   // class TouchInputTask
