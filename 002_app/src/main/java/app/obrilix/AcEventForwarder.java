package app.obrilix;

import java.util.HashMap;

import org.json.JSONObject;

import app.vision.EventListener;

/**
 * Talbevo — AC event forwarder. Maps HAL AC events onto OverlayController events:
 *    - ac.onTemperatureChanged {area, value} → onAcTemperatureChanged {area, value}, area 1 only;
 *    - ac.onAcWindLevelChanged {level} → onAcWindLevelChanged {level};
 *    - ac.onTemperatureUnitChanged {unit} → onAcTemperatureUnitChanged {unit}.
 */
public final class AcEventForwarder implements EventListener {

    @Override
    public final void onEvent(String type, JSONObject data) {
        // optInt gives 0 for a missing or non-numeric field, so an event without an area is
        // dropped here.
        if ("ac.onTemperatureChanged".equals(type)) {
            int area = data.optInt("area");
            if (area != 1) return;   // only area 1 is forwarded
            // A fresh map per event, so each post gets its own payload.
            HashMap<String, Object> payload = new HashMap<>();
            payload.put("area", area);
            payload.put("value", data.optInt("value"));
            OverlayController.postEvent("onAcTemperatureChanged", payload);
            return;
        }
        // A missing or non-numeric level is forwarded as 0.
        if ("ac.onAcWindLevelChanged".equals(type)) {
            int level = data.optInt("level");
            HashMap<String, Object> payload = new HashMap<>();
            payload.put("level", level);
            OverlayController.postEvent("onAcWindLevelChanged", payload);
            return;
        }
        if ("ac.onTemperatureUnitChanged".equals(type)) {
            // A missing unit is forwarded as 0.
            int unit = data.optInt("unit");
            HashMap<String, Object> payload = new HashMap<>();
            payload.put("unit", unit);
            OverlayController.postEvent("onAcTemperatureUnitChanged", payload);
        }
    }
}
