/*
 * Receives body-state packets from the vehicle adapter and forwards two kinds of value to the
 * session's delegate: the gearbox mode from every packet, and each tyre pressure that normalizes
 * to a positive number. Door, window and power readings are fetched but not forwarded. An
 * exception anywhere in a callback is caught and logged, so one bad packet only drops the reports
 * that were not yet sent.
 */
package car.telemetry;

import app.talbevo.bridge.TypedDelegate;
import app.vision.Logger;
import session.CarAdapterSession;

import com.ts.lib.caradapter.body.CarBodyPacket;
import com.ts.lib.caradapter.body.OnBodyChangedListener;

/**
 * Telemetry listener for CarBodyManager.
 *
 * <p>Publishes: gearbox mode and tyre pressures (front-left, front-right,
 * rear-left, rear-right).
 */
public final class Dl5BodyTelemetryListener implements OnBodyChangedListener {

    /**
     * Same tag as the general and sensor telemetry listeners, so all three log under one name.
     */
    private static final String TAG = "Dl5Telemetry";

    /**
     * Session whose delegate receives every report; the delegate is read again on each callback.
     */
    public final CarAdapterSession telemetry;

    public Dl5BodyTelemetryListener(CarAdapterSession telemetry) {
        this.telemetry = telemetry;
    }

    @Override
    public void onBodyChanged(int stateType, int bodyType, CarBodyPacket packet) {
        // A null packet is ignored and nothing is reported for it.
        if (packet == null) return;
        // The first exception ends the callback; for example, if the gearbox report throws, no
        // tyre pressure from that packet is sent.
        try {
            // Power level is read but not forwarded here.
            packet.getmPowerLevel();
            // The delegate is read once, so every report from this packet goes to the same
            // delegate.
            TypedDelegate delegate = telemetry.delegate;

            // Gearbox mode.
            delegate.reportGearboxMode(packet.getShiftModeR());

            // Door states and window positions are read but not forwarded.
            packet.getmDoorStateLeftFront();
            packet.getmDoorStateRightFront();
            packet.getmDoorStateLeftRear();
            packet.getmDoorStateRightRear();
            packet.getmDoorStateHood();
            packet.getmDoorStateLuggage();
            packet.getmWindowOpenPercentLeftFrontR();
            packet.getmWindowOpenPercentRightFrontR();
            packet.getmWindowOpenPercentLeftRearR();
            packet.getmWindowOpenPercentRightRearR();
            // Tyre pressures; only positive values are reported.
            int pl0raw = CarAdapterSession.normalizePressure(packet.getTyrePressureValueByTypeLfR());
            int pr0raw = CarAdapterSession.normalizePressure(packet.getTyrePressureValueByTypeRfR());
            int pl1raw = CarAdapterSession.normalizePressure(packet.getTyrePressureValueByTypeLbR());
            int pr1raw = CarAdapterSession.normalizePressure(packet.getTyrePressureValueByTypeRbR());
            // A zero or negative result is skipped for that wheel only; for example, a normalized
            // front-left value of 0 sends nothing for index 1 while the other wheels are still
            // reported.
            if (pl0raw > 0) delegate.reportTyrePressure(1, pl0raw);
            if (pr0raw > 0) delegate.reportTyrePressure(2, pr0raw);
            if (pl1raw > 0) delegate.reportTyrePressure(3, pl1raw);
            if (pr1raw > 0) delegate.reportTyrePressure(4, pr1raw);
        } catch (Exception e) {
            // Only the exception message is logged, with no stack trace.
            Logger.warn(TAG, "onBodyChanged: " + e.getMessage());
        }
    }

    @Override
    public void onBinderStateChanged(boolean connected) {
        // Binder changes are only logged; no state is changed here.
        Logger.debug(TAG, "body binder changed: connected=" + connected);
    }
}
