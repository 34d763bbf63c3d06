package app.obrilix;

import java.util.HashMap;

import org.json.JSONObject;

import app.bridge.ActionRunnable;
import app.vision.EventListener;
import app.vision.Logger;

/**
 * AmbientLightingBridge's HAL listeners: kind 0 the door alert (bodywork.onDoorStateChanged), kind 1 the
 * temperature colour mode (ac.onTemperatureChanged, ac.onTemperatureUnitChanged). Both run on the main thread.
 */
public final class VehicleEventListener implements EventListener {
    private static final String TAG = "TalbevoAmbientLightingBridge";
    /** How long a temperature colour stays after the last change before the cached state comes back. */
    private static final long OVERRIDE_IDLE_MS = 5000L;
    /** Palette slots of the temperature colours: cold (blue), comfortable (white); warm is the door red. */
    private static final int COLOR_COLD = 13;
    private static final int COLOR_COMFORT = 1;

    public final AmbientLightingBridge bridge;
    public final int kind;
    /** Kind 0: one bit per open door area (1..6). */
    private int openDoors;
    /** Kind 1: last temperature per area; the first one seen (the subscription's snapshot) changes nothing. */
    private final HashMap<Integer, Integer> lastTemperature = new HashMap<>();

    public VehicleEventListener(AmbientLightingBridge bridge, int kind) {
        this.bridge = bridge;
        this.kind = kind;
    }

    @Override
    public void onEvent(String topic, JSONObject data) {
        try {
            if (kind == 0) {
                onDoorState(data.optInt("area"), data.optInt("state"));
            } else if ("ac.onTemperatureUnitChanged".equals(topic)) {
                bridge.tempUnit = data.optInt("unit", bridge.tempUnit);
            } else if ("ac.onTemperatureChanged".equals(topic)) {
                onTemperature(data.optInt("area"), data.optInt("value"));
            }
        } catch (RuntimeException e) {
            // A rejected HAL write ends here: the event is dropped and the next one tries again.
            Logger.warn(TAG, topic + " failed: " + e.getMessage());
        }
    }

    /** The first door to open shows the alert red; when the last one closes, the saved state comes back. */
    private void onDoorState(int area, int state) {
        if (area < 1 || area > 6) return;
        boolean wasOpen = openDoors != 0;
        openDoors = state != 0 ? openDoors | 1 << area : openDoors & ~(1 << area);
        bridge.doorAlertCount = Integer.bitCount(openDoors);
        if (!wasOpen && openDoors != 0) {
            Logger.info(TAG, "door open (area " + area + "): alert red " + bridge.doorRedColor);
            bridge.cacheCurrentState();
            bridge.restoreSuppressed = true;
            AmbientLightingBridge.applyAmbientState(3, bridge.doorRedColor, 5);
        } else if (wasOpen && openDoors == 0) {
            Logger.info(TAG, "doors closed: restoring");
            bridge.restoreSuppressed = false;
            bridge.restoreCachedState();
        }
    }

    /** A changed set temperature shows its colour until OVERRIDE_IDLE_MS pass without another change. */
    private void onTemperature(int area, int value) {
        Integer last = lastTemperature.put(area, value);
        if (last == null || last == value) return;
        int celsius = bridge.tempUnit == 2 ? (value - 32) * 5 / 9 : value;
        int color = celsius < 21 ? COLOR_COLD : celsius > 25 ? bridge.doorRedColor : COLOR_COMFORT;
        if (!bridge.overrideActive) {
            bridge.cacheCurrentState();
            bridge.overrideActive = true;
        }
        bridge.tempColor = color;
        // Armed before the write, so a refused write still ends in the release.
        if (bridge.pendingReapply != null) bridge.handler.removeCallbacks(bridge.pendingReapply);
        bridge.pendingReapply = new ActionRunnable(4, bridge);
        bridge.handler.postDelayed(bridge.pendingReapply, OVERRIDE_IDLE_MS);
        if (!bridge.restoreSuppressed) AmbientLightingBridge.applyAmbientState(3, color, 5);
    }
}
