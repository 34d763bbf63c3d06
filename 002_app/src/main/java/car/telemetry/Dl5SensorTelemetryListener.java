/*
 * Receives sensor packets from the vehicle adapter and passes the current speed from each one to
 * the session's delegate. Any exception inside a callback is caught and logged, and binder changes
 * are only logged.
 */
package car.telemetry;

import app.vision.Logger;
import session.CarAdapterSession;

import com.ts.lib.caradapter.sensor.OnCarSensorChangedListener;
import com.ts.lib.caradapter.sensor.SensorPacket;

/**
 * Telemetry listener for CarSensorAdapterManager.
 *
 * <p>Publishes: speed.
 */
public final class Dl5SensorTelemetryListener implements OnCarSensorChangedListener {

    private static final String TAG = "Dl5Telemetry";

    public final CarAdapterSession telemetry;

    public Dl5SensorTelemetryListener(CarAdapterSession telemetry) {
        this.telemetry = telemetry;
    }

    @Override
    public void onCarSensorStateChanged(int stateType, int sensorType, SensorPacket packet) {
        // A null packet is ignored and nothing is reported for it.
        if (packet == null) return;
        try {
            // Speed is reported for every packet, whatever stateType and sensorType are, and is
            // passed on without range checks.
            double speed = packet.getCurrentSpeedR();
            telemetry.delegate.reportSpeed(speed);
        } catch (Exception e) {
            // Only the exception message is logged, with no stack trace.
            Logger.warn(TAG, "onCarSensorStateChanged: " + e.getMessage());
        }
    }

    @Override
    public void onCarSensorBinderChanged(boolean connected) {
        Logger.debug(TAG, "sensor binder changed: connected=" + connected);
    }
}
