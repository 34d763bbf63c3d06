/*
 * Turns air-conditioning callbacks into JSON events and hands each one to the shared dispatcher
 * under a topic of "ac." plus the callback name, always passing true as the third argument. Most
 * callbacks wrap their int arguments in a one- or two-key object, and the start and stop callbacks
 * send an empty object. Temperature events are normalized using the unit last seen by
 * onTemperatureUnitChanged. A temperature that arrives before any unit callback is therefore read
 * as unit 1, and a unit change only affects later temperatures.
 */
package talbevo.cluster;

import android.hardware.bydauto.ac.AbsBYDAutoAcListener;

import org.json.JSONException;
import org.json.JSONObject;

public final class AcListener extends AbsBYDAutoAcListener {
    // Last temperature unit reported by onTemperatureUnitChanged.
    public volatile int lastTempUnit = 1;
    // When set, raw temperature values are halved instead of clamped.
    public volatile boolean halfDegreeMode = false;
    public final HalEventDispatcher hub;

    public AcListener(HalEventDispatcher hub) { this.hub = hub; }

    /**
     * A JSONException from put goes to the caller, and every callback here catches and drops it,
     * so a failed put means that event is simply not sent.
     */
    public static JSONObject intPayload(String key, int v) throws JSONException {
        JSONObject d = new JSONObject(); d.put(key, v); return d;
    }
    /**
     * Every event from this listener leaves through here with the dispatcher flag set to true.
     */
    public void emit(String topic, JSONObject d) { hub.dispatch(topic, d, true); }

    @Override public void onAcCompressorManualSignChanged(int sign) { try { emit("ac.onAcCompressorManualSignChanged", intPayload("sign", sign)); } catch (JSONException ignored) {} }
    @Override public void onAcCompressorModeChanged(int mode) { try { emit("ac.onAcCompressorModeChanged", intPayload("mode", mode)); } catch (JSONException ignored) {} }
    @Override public void onAcCtrlModeChanged(int mode) { try { emit("ac.onAcCtrlModeChanged", intPayload("mode", mode)); } catch (JSONException ignored) {} }
    @Override public void onAcCycleModeChanged(int mode) { try { emit("ac.onAcCycleModeChanged", intPayload("mode", mode)); } catch (JSONException ignored) {} }
    /**
     * Defrost is the only event here that carries two keys, area and state.
     */
    @Override public void onAcDefrostStateChanged(int defrostArea, int state) { try { JSONObject d = new JSONObject(); d.put("area", defrostArea); d.put("state", state); emit("ac.onAcDefrostStateChanged", d); } catch (JSONException ignored) {} }
    /**
     * These four start and stop callbacks send an empty object and need no try block, because
     * nothing they call throws JSONException.
     */
    @Override public void onAcRearStarted() { emit("ac.onAcRearStarted", new JSONObject()); }
    @Override public void onAcRearStoped() { emit("ac.onAcRearStoped", new JSONObject()); }
    @Override public void onAcStarted() { emit("ac.onAcStarted", new JSONObject()); }
    @Override public void onAcStoped() { emit("ac.onAcStoped", new JSONObject()); }
    @Override public void onAcVentilationStateChanged(int state) { try { emit("ac.onAcVentilationStateChanged", intPayload("state", state)); } catch (JSONException ignored) {} }
    @Override public void onAcWindLevelChanged(int level) { try { emit("ac.onAcWindLevelChanged", intPayload("level", level)); } catch (JSONException ignored) {} }
    @Override public void onAcWindLevelManualSignChanged(int sign) { try { emit("ac.onAcWindLevelManualSignChanged", intPayload("sign", sign)); } catch (JSONException ignored) {} }
    @Override public void onAcWindModeChanged(int mode) { try { emit("ac.onAcWindModeChanged", intPayload("mode", mode)); } catch (JSONException ignored) {} }
    @Override public void onAcWindModeManualSignChanged(int sign) { try { emit("ac.onAcWindModeManualSignChanged", intPayload("sign", sign)); } catch (JSONException ignored) {} }
    @Override public void onAcWindModeShownStateChanged(int state) { try { emit("ac.onAcWindModeShownStateChanged", intPayload("state", state)); } catch (JSONException ignored) {} }

    @Override public void onTemperatureChanged(int area, int rawTemperature) {
        try {
            // The unit comes from the field, not from this call: raw 40 with lastTempUnit 1 gives
            // 33, while with unit 0 it stays 40.
            int temp = normalizeAcTemp(rawTemperature, lastTempUnit);
            JSONObject d = new JSONObject();
            d.put("area", area);
            d.put("value", temp);
            emit("ac.onTemperatureChanged", d);
        }
        catch (JSONException e) { DaemonLog.warnWithError("HalAcListener", "onTemperatureChanged", e); }
    }

    @Override public void onTemperatureUnitChanged(int unit) {
        // The unit is stored before emitting, so later temperatures use it even if building this
        // event's payload fails.
        lastTempUnit = unit;
        try { emit("ac.onTemperatureUnitChanged", intPayload("unit", unit)); } catch (JSONException ignored) {}
    }

    /**
     * Returns the raw value halved in half-degree mode; otherwise clamps it to
     * the unit's maximum (91 for unit 0, 33 for any other unit).
     */
    public int normalizeAcTemp(int rawTemp, int tempUnit) {
        int maxTemp;
        if (tempUnit == 0) {
            maxTemp = 91;
        } else {
            maxTemp = 33;
        }

        // Half-degree mode skips the clamp whatever the unit: raw 45 becomes 22 by integer
        // division.
        if (halfDegreeMode) {
            return rawTemp / 2;
        }
        // Only values above the cap change; values at or below it, including negatives, pass
        // through, so with unit 0 raw 91 stays 91 and raw 92 becomes 91.
        if (rawTemp > maxTemp) {
            DaemonLog.debug("HalAcListener", "normalizeAcTemp: clamping out-of-range raw=" + rawTemp
                + " to max=" + maxTemp + " for unit=" + tempUnit + " (whole-degree car, not half-degree)");
            return maxTemp;
        }
        return rawTemp;
    }
}
