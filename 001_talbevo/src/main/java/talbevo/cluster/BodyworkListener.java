/*
 * Turns bodywork device callbacks into JSON payloads and hands each to the dispatcher under
 * "bodywork." plus the callback name, always passing true. Power-level and steering callbacks
 * filter first: power level drops repeats and keeps the shared BodyworkRpc.powerLevelZero flag
 * current, while steering events are rate-limited. JSON build errors are dropped silently, except
 * for power level, which logs them.
 */
package talbevo.cluster;

import android.hardware.bydauto.bodywork.AbsBYDAutoBodyworkListener;

import org.json.JSONException;
import org.json.JSONObject;

/** Forwards bodywork callbacks to the event dispatcher. */
public final class BodyworkListener extends AbsBYDAutoBodyworkListener {
    /**
     * Receives every event that passes the filters, as dispatch(name, payload, true).
     */
    public final HalEventDispatcher sink;

    // Last power level seen; repeats are ignored. Guarded by `this`.
    public Integer lastPowerLevel;

    // Steering-wheel events are throttled to one per 100 ms; type 1 also
    // drops repeats of its rounded value.
    public long lastSteeringMs;
    /**
     * Null until the first type-1 event, so that first event is never dropped as a repeat.
     */
    public Integer lastSteeringValue;
    /**
     * Shared by every key other than 1, so an event for one such key within 100 ms of an event for
     * a different one is still dropped. It starts at 0, so the first one passes.
     */
    public long lastOtherMs;

    public BodyworkListener(HalEventDispatcher sink) { this.sink = sink; }
    @Override public void onDoorStateChanged(int area, int state) {
        try {
            JSONObject p = new JSONObject(); p.put("area", area); p.put("state", state);
            sink.dispatch("bodywork.onDoorStateChanged", p, true);
        } catch (JSONException ignored) { }
    }
    @Override public void onWindowStateChanged(int area, int state) {
        try {
            JSONObject p = new JSONObject(); p.put("area", area); p.put("state", state);
            sink.dispatch("bodywork.onWindowStateChanged", p, true);
        } catch (JSONException ignored) { }
    }
    /**
     * The whole body holds the same monitor as the synchronized steering method, so the power-on
     * task and the dispatch also delay steering callbacks until they finish.
     */
    @Override public void onPowerLevelChanged(int level) {
        synchronized (this) {
            // Example: levels 0, 0, 2 in a row give two dispatches; the second 0 returns here.
            if (lastPowerLevel != null && lastPowerLevel == level) return; // dedupe
            lastPowerLevel = level;
            // The flag is read before it is overwritten so the change can be seen: 0 to 2 runs the
            // task, 2 to 3 does not, and 2 to 0 only sets the flag.
            boolean wasZero = BodyworkRpc.powerLevelZero;
            BodyworkRpc.powerLevelZero = (level == 0);
            // Leaving level 0 runs the registered power-on task.
            if (wasZero && !BodyworkRpc.powerLevelZero) {
                Runnable task = BodyworkRpc.powerOnTask;
                if (task != null) {
                    // Runs on the callback thread while the lock is held, before this level is
                    // dispatched.
                    task.run();
                }
            }
            try {
                JSONObject p = new JSONObject();
                p.put("level", level);
                sink.dispatch("bodywork.onPowerLevelChanged", p, true);
            } catch (JSONException e) {
                DaemonLog.warnWithError("HalBodyworkListener", "maybeDispatchPowerLevel: json build failed", e);
            }
        }
    }
    /**
     * Trace for key 1: 12.4 at t=0 sends 12; 12.3 at t=50 rounds to 12 and is dropped as a repeat;
     * 15 at t=60 is inside the window and dropped without updating state; 0 at t=70 is sent.
     */
    @Override public synchronized void onSteeringWheelValueChanged(int key, double value) {
        long now = System.currentTimeMillis();
        // A 0 after a nonzero value is always forwarded, even inside the
        // 100ms window. The dedupe compares the rounded value.
        if (key == 1) {
            int iv = (int) Math.round(value);
            if (lastSteeringValue != null && lastSteeringValue == iv) return;
            if (iv != 0 && now - lastSteeringMs < 100) return;
            lastSteeringMs = now;
            lastSteeringValue = iv;
        } else {
            if (now - lastOtherMs < 100) return;
            lastOtherMs = now;
        }
        try {
            // The raw double is sent, not the rounded value used for the dedupe.
            JSONObject p = new JSONObject(); p.put("type", key); p.put("value", value);
            sink.dispatch("bodywork.onSteeringWheelValueChanged", p, true);
        } catch (JSONException ignored) { }
    }
    @Override public void onMoonRoofConfigChanged(int config) {
        try { JSONObject p = new JSONObject(); p.put("config", config); sink.dispatch("bodywork.onMoonRoofConfigChanged", p, true); } catch (JSONException ignored) { }
    }
    @Override public void onBatteryVoltageLevelChanged(int level) {
        try { JSONObject p = new JSONObject(); p.put("level", level); sink.dispatch("bodywork.onBatteryVoltageLevelChanged", p, true); } catch (JSONException ignored) { }
    }
    @Override public void onWindowOpenPercentChanged(int area, int percent) {
        try { JSONObject p = new JSONObject(); p.put("area", area); p.put("percent", percent); sink.dispatch("bodywork.onWindowOpenPercentChanged", p, true); } catch (JSONException ignored) { }
    }
    @Override public void onAutoSystemStateChanged(int state) {
        try { JSONObject p = new JSONObject(); p.put("state", state); sink.dispatch("bodywork.onAutoSystemStateChanged", p, true); } catch (JSONException ignored) { }
    }
    @Override public void onAlarmStateChanged(int state) {
        try { JSONObject p = new JSONObject(); p.put("state", state); sink.dispatch("bodywork.onAlarmStateChanged", p, true); } catch (JSONException ignored) { }
    }
    @Override public void onFuelElecLowPowerChanged(int state) {
        try { JSONObject p = new JSONObject(); p.put("state", state); sink.dispatch("bodywork.onFuelElecLowPowerChanged", p, true); } catch (JSONException ignored) { }
    }
}
