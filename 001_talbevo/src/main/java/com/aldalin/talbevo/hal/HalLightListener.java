package com.aldalin.talbevo.hal;

import talbevo.cluster.DaemonLog;
import talbevo.cluster.HalEventDispatcher;

import android.hardware.bydauto.light.AbsBYDAutoLightListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forwards BYD light callbacks (turn signals and headlights) to the event
 * dispatcher.
 *
 * <p>Turn signals arrive in two forms:
 *
 * <ul>
 *   <li><b>Discrete</b> ({@code onTurnLightStateChanged(id, value)}):
 *       id=1 → left (type 4), id=2 → right (type 5); value 0 = off, else on.
 *   <li><b>Combined</b> ({@code onTurnLightStateChanged(value)} /
 *       {@code onTurnLightFlashStateChanged(value)}):
 *       value: 0/1=both off, 2/3=left on, 4/5=right on.
 * </ul>
 */
public final class HalLightListener extends AbsBYDAutoLightListener {

    private static final String TAG = "HalLightListener";

    public final HalEventDispatcher eventDispatcher;

    public HalLightListener(HalEventDispatcher eventDispatcher) {
        this.eventDispatcher = eventDispatcher;
    }

    // Discrete variant: id=1 → left (type 4), id=2 → right (type 5)
    @Override
    public void onTurnLightStateChanged(int id, int state) {
        DaemonLog.info(TAG, "onTurnLightStateChanged: id=" + id + " value=" + state);
        if (id == 1) {
            // Any nonzero state counts as on, e.g. 2 or 255.
            dispatchLightEvent(state != 0 ? "light.onLightOn" : "light.onLightOff", 4);
        } else if (id == 2) {
            dispatchLightEvent(state != 0 ? "light.onLightOn" : "light.onLightOff", 5);
        }
    }

    // Combined variant: 0/1=both off, 2/3=left on, 4/5=right on
    @Override
    public void onTurnLightFlashStateChanged(int value) {
        DaemonLog.info(TAG, "onTurnLightFlashStateChanged: value=" + value);
        dispatchCombinedTurnValue(value);
    }

    @Override
    public void onTurnLightStateChanged(int value) {
        DaemonLog.info(TAG, "onTurnLightStateChanged: value=" + value);
        dispatchCombinedTurnValue(value);
    }

    /**
     * Each pair (0/1, 2/3, 4/5) maps to the same result. Only 0/1 sends off events. Left-on sends
     * nothing for the right signal and right-on sends nothing for the left.
     */
    public final void dispatchCombinedTurnValue(int value) {
        switch (value) {
            case 0: case 1:  // both off
                dispatchLightEvent("light.onLightOff", 4);
                dispatchLightEvent("light.onLightOff", 5);
                break;
            case 2: case 3:  // left on
                dispatchLightEvent("light.onLightOn", 4);
                break;
            case 4: case 5:  // right on
                dispatchLightEvent("light.onLightOn", 5);
                break;
            // Values outside 0..5 dispatch nothing and are only logged at debug level.
            default:
                DaemonLog.debug(TAG, "unhandled combined value=" + value);
                break;
        }
    }

    /**
     * These AFS and auto-light callbacks are deliberately ignored.
     */
    @Override public void onAFSSwitchStateChange(int state) {}
    @Override public void onLightAutoSwitchOn() {}
    @Override public void onLightAutoSwitchOff() {}

    // ---- Headlight state tracking ----
    // Type 2 = low beam, type 3 = high beam; each beam fires its own
    // callback and both are reported together in one event.
    public volatile boolean lowBeamOn  = false;
    public volatile boolean highBeamOn = false;

    @Override
    public void onLightOn(int type) {
        // Types 2/3 update the combined headlight state, and types 4/5 are forwarded as
        // turn-signal events. All other types are ignored.
        if (type == 2 || type == 3) {
            DaemonLog.info(TAG, "onLightOn: headlight type=" + type);
            if (type == 2) lowBeamOn  = true;
            else           highBeamOn = true;
            dispatchHeadlightState();
        } else if (type == 4 || type == 5) {
            DaemonLog.info(TAG, "onLightOn: type=" + type);
            dispatchLightEvent("light.onLightOn", type);
        }
    }

    @Override
    public void onLightOff(int type) {
        if (type == 2 || type == 3) {
            DaemonLog.info(TAG, "onLightOff: headlight type=" + type);
            if (type == 2) lowBeamOn  = false;
            else           highBeamOn = false;
            dispatchHeadlightState();
        } else if (type == 4 || type == 5) {
            DaemonLog.info(TAG, "onLightOff: type=" + type);
            dispatchLightEvent("light.onLightOff", type);
        }
    }

    /**
     * Dispatches the current headlight state as two separate fields
     * ({@code lowBeam} and {@code highBeam}, each 1 or 0).
     */
    public final void dispatchHeadlightState() {
        try {
            JSONObject payload = new JSONObject();
            payload.put("lowBeam",  lowBeamOn  ? 1 : 0);
            payload.put("highBeam", highBeamOn ? 1 : 0);
            // Headlight state is dispatched with true and turn-signal events with false.
            eventDispatcher.dispatch("light.onHeadlightStateChanged", payload, true);
        } catch (JSONException e) {
            DaemonLog.warn(TAG, "JSON error dispatching headlight state: " + e.getMessage());
        }
    }

    /**
     * Seeds the headlight state and dispatches it.
     *
     * @param lowBeam  1 if low beam is on, 0 otherwise.
     * @param highBeam 1 if high beam is on, 0 otherwise.
     */
    public void seedBeamState(int lowBeam, int highBeam) {
        // Only exactly 1 counts as on, so 2 or -1 seed the beam as off.
        this.lowBeamOn  = lowBeam == 1;
        this.highBeamOn = highBeam == 1;
        DaemonLog.info(TAG, "seedBeamState: lowBeam=" + lowBeamOn + " highBeam=" + highBeamOn);
        dispatchHeadlightState();
    }

    public final void dispatchLightEvent(String event, int type) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("type", type);
            eventDispatcher.dispatch(event, payload, false);
        } catch (JSONException e) {
            DaemonLog.warn(TAG, "JSON error dispatching turn signal event: " + e.getMessage());
        }
    }
}
