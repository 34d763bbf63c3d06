package car.telemetry;

import app.obrilix.EventRunnable;
import app.obrilix.VehicleTelemetry;
import app.vision.Logger;
import session.CarAdapterSession;

import com.ts.lib.caradapter.hvac.HvacPacket;
import com.ts.lib.caradapter.interfaces.OnHvacChangedListener;

/**
 * Telemetry listener for HvacAdapterManager.
 *
 * <p>Publishes: AC temperatures (driver area 1, passenger area 2), their unit, and the PM2.5 values.
 */
public final class HvacCallback implements OnHvacChangedListener {

    private static final String TAG = "Dl5Telemetry";

    public final CarAdapterSession telemetry;

    public HvacCallback(CarAdapterSession telemetry) {
        this.telemetry = telemetry;
    }

    @Override
    public void onHvacChanged(int zone, int property, HvacPacket packet) {
        if (packet == null) return;
        try {
            VehicleTelemetry vt = (VehicleTelemetry) telemetry.delegate.delegate;
            vt.onAcTemperatureChanged(1, packet.getAcControllerDriverTemp());
            vt.onAcTemperatureChanged(2, packet.getAcControllerPassengerTemp());
            vt.onAcTemperatureUnitChanged(packet.getTemperatureUnit());
            vt.mainHandler.post(new EventRunnable(vt, packet.getPm2p5ValueIn(), packet.getPm2p5ValueOut(), 1));
        } catch (Exception e) {
            Logger.warn(TAG, "onHvacChanged: " + e.getMessage());
        }
    }
}
