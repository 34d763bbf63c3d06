/*
 * Receives general-state packets from the vehicle adapter and passes the EV charge and fuel
 * percentages from each one to the session's delegate. Any failure inside a callback is caught and
 * logged. Binder changes are only logged, and cluster brightness changes are ignored.
 */
package car.telemetry;

import app.vision.Logger;
import session.CarAdapterSession;

import com.ts.lib.caradapter.general.GeneralPacket;
import com.ts.lib.caradapter.general.OnCarGeneralChangedListener;

/**
 * Telemetry listener for CarGeneralAdapterManager.
 *
 * <p>Publishes: EV charge (%) and fuel level (%).
 */
public final class Dl5GeneralTelemetryListener implements OnCarGeneralChangedListener {

    private static final String TAG = "Dl5Telemetry";

    public final CarAdapterSession telemetry;

    public Dl5GeneralTelemetryListener(CarAdapterSession telemetry) {
        this.telemetry = telemetry;
    }

    @Override
    public void onCarGeneralChanged(int stateType, int generalType, GeneralPacket packet) {
        // A null packet is ignored and nothing is reported for it.
        if (packet == null) return;
        // Both values are reported for every packet, whatever stateType and generalType are; if
        // the EV report throws, the fuel report for that packet is skipped.
        try {
            // EV charge is read as a double and fuel as an int, and each is passed on without
            // range checks.
            double ev = packet.getElecPercentageValueR();
            telemetry.delegate.reportElecPercentage(ev);

            int fuel = packet.getFuelPercentageValueR();
            telemetry.delegate.reportFuelPercentage(fuel);
        } catch (Exception e) {
            // Only the exception message is logged, with no stack trace.
            Logger.warn(TAG, "onCarGeneralChanged: " + e.getMessage());
        }
    }

    @Override
    public void onCarGeneralBinderChanged(boolean connected) {
        Logger.debug(TAG, "general binder changed: connected=" + connected);
    }

    /**
     * The brightness value is discarded.
     */
    @Override
    public void onCarClusterBrightnessChanged(int brightness) {
        // Not forwarded.
    }
}
