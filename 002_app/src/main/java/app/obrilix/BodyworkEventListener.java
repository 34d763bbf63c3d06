/*
 * Routes vehicle events to one of two targets that are fixed at construction: a speed reading for
 * blind-spot logic, or power, window and door changes turned into string maps for a bridge.
 * onEvent reads every payload field with opt getters, so missing keys become default values
 * instead of exceptions.
 */
package app.obrilix;

import java.util.HashMap;

import app.vision.EventListener;
import app.vision.Logger;

import org.json.JSONObject;

/** Vehicle-event listener: kind 0 stores the speed value on a BlindSpotController,
 *  any other kind forwards bodywork HAL events to a TalbevoBodyworkBridge. */
public final class BodyworkEventListener implements EventListener {
    /**
     * kind decides the target's type: 0 needs a BlindSpotController, any other value a
     * TalbevoBodyworkBridge, or the cast throws ClassCastException.
     */
    public final int kind;
    /**
     * Held as Object and cast on each event, so a target of the wrong type fails only when the
     * first event arrives.
     */
    public final Object target;

    public BodyworkEventListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onEvent(String name, JSONObject payload) {
        switch (kind) {
            case 0: {
                BlindSpotController blindSpotController = (BlindSpotController) target;
                // A missing or non-numeric "value" stores -1.0 rather than keeping the previous
                // speed.
                blindSpotController.speed = payload.optDouble("value", -1.0);
                return;
            }
            default: {
                TalbevoBodyworkBridge controller = (TalbevoBodyworkBridge) target;
                // Event names are compared exactly and any other name is ignored; optInt gives 0
                // for a missing key, so an absent level, area, percent or state is reported as 0.
                if ("bodywork.onPowerLevelChanged".equals(name)) {
                    int level = payload.optInt("level");
                    Logger.info("TalbevoBodywork", "onPowerLevelChanged (HAL) level=" + level);
                    controller.emitPowerLevel(level, "hal_listener");
                } else if ("bodywork.onWindowOpenPercentChanged".equals(name)) {
                    int area = payload.optInt("area");
                    int percent = payload.optInt("percent");
                    HashMap map = new HashMap();
                    map.put("event", "onWindowOpenPercentChanged");
                    // Numbers are sent as strings, e.g. area 1 and percent 40 become "1" and "40",
                    // and "source" marks the HAL listener as the origin.
                    map.put("area", String.valueOf(area));
                    map.put("percent", String.valueOf(percent));
                    map.put("source", "hal_listener");
                    controller.sendEvent(map);
                } else if ("bodywork.onDoorStateChanged".equals(name)) {
                    int area = payload.optInt("area");
                    int state = payload.optInt("state");
                    HashMap map = new HashMap();
                    // Same map shape as the window event, with state in place of percent.
                    map.put("event", "onDoorStateChanged");
                    map.put("area", String.valueOf(area));
                    map.put("state", String.valueOf(state));
                    map.put("source", "hal_listener");
                    controller.sendEvent(map);
                }
                return;
            }
        }
    }
}
