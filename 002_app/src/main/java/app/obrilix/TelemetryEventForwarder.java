/*
 * Turns HAL subscription events into VehicleTelemetry updates, with the kind given at construction
 * choosing the branch of onEvent that reads each event. Most branches read one or two JSON fields,
 * build a small map and pass it to emitSnapshot. Some branches ignore the event name and others
 * match it and drop names they do not know. A missing field gives optInt's 0 or optDouble's NaN
 * instead of failing, and the values 0 through 8 pick explicit branches while any other kind uses
 * the PM2.5 default branch.
 */
package app.obrilix;

import app.vision.EventListener;
import app.vision.Logger;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * EventListener for HAL telemetry subscriptions; maps HAL event names to VehicleTelemetry emitSnapshot / helpers.
 */
public final class TelemetryEventForwarder implements EventListener {

    /**
     * Chosen once at construction; each event is handled by the branch for this value, whatever
     * its name.
     */
    public final int kind;
    public final VehicleTelemetry target;

    public TelemetryEventForwarder(VehicleTelemetry target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onEvent(String name, JSONObject data) {
        switch (kind) {
            case 0: {
                VehicleTelemetry vt = target;
                // Any name other than these two is ignored in this branch.
                if ("ac.onTemperatureChanged".equals(name)) {
                    vt.onAcTemperatureChanged(data.optInt("area"), data.optInt("value"));
                } else if ("ac.onTemperatureUnitChanged".equals(name)) {
                    vt.onAcTemperatureUnitChanged(data.optInt("unit"));
                }
                return;
            }
            case 1: {
                VehicleTelemetry vt = target;
                int low = data.optInt("lowBeam");
                int high = data.optInt("highBeam");
                // headlightsOn is 0 only when both beams read 0; for example low=0, high=2 gives
                // 1. The event name is not checked.
                int hv = low == 0 && high == 0 ? 0 : 1;
                Logger.debug("TalbevoVehicleTelemetry", "onHeadlightStateChanged (HAL) low=" + low + " high=" + high);
                java.util.HashMap<String, Object> h = new java.util.HashMap<>();
                h.put("headlightsOn", hv);
                vt.emitSnapshot(h);
                return;
            }
            case 2: {
                VehicleTelemetry vt = target;
                if ("statistic.onElecPercentageChanged".equals(name)) {
                    // A missing value becomes NaN through optDouble and is emitted as NaN.
                    double v = data.optDouble("value");
                    Logger.debug("TalbevoVehicleTelemetry", "onElecPercentageChanged (HAL) value=" + v);
                    java.util.HashMap<String, Object> h = new java.util.HashMap<>();
                    h.put("elecPercentageValue", v);
                    vt.emitSnapshot(h);
                } else if ("statistic.onFuelPercentageChanged".equals(name) && vt.isPhev) {
                    int v = data.optInt("value");
                    Logger.debug("TalbevoVehicleTelemetry", "onFuelPercentageChanged (HAL) value=" + v);
                    java.util.HashMap<String, Object> h = new java.util.HashMap<>();
                    h.put("fuelPercentageValue", v);
                    vt.emitSnapshot(h);
                } else if ("statistic.onElecDrivingRangeChanged".equals(name)) {
                    int v = data.optInt("value");
                    Logger.debug("TalbevoVehicleTelemetry", "onElecDrivingRangeChanged (HAL) value=" + v);
                    java.util.HashMap<String, Object> h = new java.util.HashMap<>();
                    h.put("elecDrivingRangeKm", v);
                    vt.emitSnapshot(h);
                } else if ("statistic.onFuelDrivingRangeChanged".equals(name) && vt.isPhev) {
                    int v = data.optInt("value");
                    Logger.debug("TalbevoVehicleTelemetry", "onFuelDrivingRangeChanged (HAL) value=" + v);
                    java.util.HashMap<String, Object> h = new java.util.HashMap<>();
                    h.put("fuelDrivingRangeKm", v);
                    vt.emitSnapshot(h);
                } else if ("statistic.onTotalMileageValueChanged".equals(name)) {
                    int v = data.optInt("value");
                    Logger.debug("TalbevoVehicleTelemetry", "onTotalMileageValueChanged (HAL) value=" + v);
                    java.util.HashMap<String, Object> h = new java.util.HashMap<>();
                    h.put("totalMileageKm", v);
                    vt.emitSnapshot(h);
                }
                return;
            }
            case 3: {
                VehicleTelemetry vt = target;
                int level = data.optInt("level");
                Logger.debug("TalbevoVehicleTelemetry", "onGearboxAutoModeTypeChanged (HAL) level=" + level);
                java.util.HashMap<String, Object> h = new java.util.HashMap<>();
                // The level is sent as a string, so 2 becomes "2".
                h.put("getGearboxAutoModeType", String.valueOf(level));
                vt.emitSnapshot(h);
                return;
            }
            case 4: {
                VehicleTelemetry vt = target;
                int areaCode = data.optInt("area");
                int value = data.optInt("value");
                // tyreAreaCode supplies the snapshot key; an area it returns null for is logged as
                // a warning and dropped.
                String key = SystemHelper.tyreAreaCode(areaCode);
                if (key == null) {
                    Logger.warn("TalbevoVehicleTelemetry", "onTyrePressureValueChanged (HAL) unknown area=" + areaCode);
                    return;
                }
                String str = SystemHelper.formatTyrePressure(value);
                Logger.debug("TalbevoVehicleTelemetry",
                        "onTyrePressureValueChanged (HAL) area=" + areaCode + " key=" + key + " v=" + value + " s=" + str);
                // A null formatted pressure is dropped without a warning, unlike an unknown area.
                if (str != null) {
                    java.util.HashMap<String, Object> h = new java.util.HashMap<>();
                    h.put(key, str);
                    vt.emitSnapshot(h);
                }
                return;
            }
            case 5: {
                VehicleTelemetry vt = target;
                // The speed is forwarded as a double; a missing value becomes NaN.
                double speed = data.optDouble("value");
                java.util.HashMap<String, Object> h = new java.util.HashMap<>();
                h.put("currentSpeed", speed);
                vt.emitSnapshot(h);
                return;
            }
            case 6: {
                VehicleTelemetry vt = target;
                // A missing value is sent as 0, so it cannot be told apart from a real 0 percent.
                int v = data.optInt("value");
                java.util.HashMap<String, Object> h = new java.util.HashMap<>();
                h.put("acceleratePercent", v);
                vt.emitSnapshot(h);
                return;
            }
            case 7: {
                VehicleTelemetry vt = target;
                // Same as the accelerator branch: a missing value is sent as 0.
                int v = data.optInt("value");
                java.util.HashMap<String, Object> h = new java.util.HashMap<>();
                h.put("brakePercent", v);
                vt.emitSnapshot(h);
                return;
            }
            case 8: {
                VehicleTelemetry vt = target;
                // Only type 1 passes; a missing type defaults to -1 and is dropped along with any
                // other type.
                if (data.optInt("type", -1) != 1) {
                    return;
                }
                double value = data.optDouble("value");
                java.util.HashMap<String, Object> h = new java.util.HashMap<>();
                h.put("steeringWheelAngle", value);
                vt.emitSnapshot(h);
                return;
            }
            default: {
                VehicleTelemetry vt = target;
                if ("pm2p5.onPM2p5LevelChanged".equals(name)) {
                    int inside = data.optInt("insideLevel");
                    int outside = data.optInt("outsideLevel");
                    Logger.debug("TalbevoVehicleTelemetry",
                            "onPM2p5LevelChanged (HAL) inside=" + inside + " outside=" + outside);
                    java.util.HashMap<String, Object> h = new java.util.HashMap<>();
                    // Both levels pass through clampLevel before being emitted in the same
                    // snapshot.
                    h.put("pm25LevelInside", SystemHelper.clampLevel(inside));
                    h.put("pm25LevelOutside", SystemHelper.clampLevel(outside));
                    vt.emitSnapshot(h);
                } else if ("pm2p5.onPM2p5ValueChanged".equals(name)) {
                    int inside = data.optInt("insideValue");
                    int outside = data.optInt("outsideValue");
                    Logger.debug("TalbevoVehicleTelemetry",
                            "onPM2p5ValueChanged (HAL) inside=" + inside + " outside=" + outside);
                    // Value changes skip emitSnapshot and are posted to the target's main handler
                    // as an EventRunnable carrying both values and 1.
                    vt.mainHandler.post(new EventRunnable(vt, inside, outside, 1));
                }
            }
        }
    }
}
