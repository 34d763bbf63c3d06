/*
 * Turns each body packet from the car adapter into JSON events on the dispatcher. The groups
 * handled are power level, six door areas, four window open percents, four window states, shift
 * mode and four tyre pressures. Power level and shift mode go through publish; the door, window
 * and tyre events go through dispatch with a true flag. Two pieces of state persist between
 * packets: the last power level, used to detect a 0-to-nonzero transition and run the power-on
 * callback, and the last raw reading per tyre, which suppresses repeats.
 */
package com.aldalin.talbevo.hal.dl5;

import talbevo.cluster.DaemonLog;
import talbevo.cluster.HalEventDispatcher;

import com.ts.lib.caradapter.body.CarBodyPacket;
import com.ts.lib.caradapter.body.OnBodyChangedListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Translates DL5's {@link CarBodyPacket} into our HAL canonical event
 * vocabulary. Holds a small amount of dedup state (last raw tyre reading
 * per wheel) so unchanged tyre readings are not emitted again.
 */
public final class HalDl5BodyListener implements OnBodyChangedListener {

    private static final String TAG = "HalDl5BodyListener";

    private final HalEventDispatcher eventDispatcher;
    private final Runnable onVehiclePowerOn;
    /**
     * Null means the level is unknown, so the first packet can never start the power-on cascade.
     * Constructed with null, a first packet at level 3 runs no callback; constructed with 0, the
     * same packet runs it.
     */
    private Integer lastPowerLevel;
    /**
     * Indexed by area minus one. NaN never compares equal to any float, so the first reading for
     * each wheel always passes the dedup check.
     */
    private final float[] lastRawTyre = {Float.NaN, Float.NaN, Float.NaN, Float.NaN};

    public HalDl5BodyListener(
            HalEventDispatcher eventDispatcher, Runnable onVehiclePowerOn,
            Integer initialPowerLevel) {
        this.eventDispatcher = eventDispatcher;
        this.onVehiclePowerOn = onVehiclePowerOn;
        this.lastPowerLevel = initialPowerLevel;
    }

    @Override public void onBinderStateChanged(boolean isConnected) {
        DaemonLog.info(TAG, "onBinderStateChanged: connected=" + isConnected);
    }

    /**
     * Power level is handled first, so the power-on callback runs before any door, window, gear or
     * tyre events from the same packet are sent.
     */
    @Override public void onBodyChanged(int deviceId, int status, CarBodyPacket packet) {
        if (packet == null) return;
        dispatchPowerLevel(packet);
        dispatchDoorStates(packet);
        dispatchWindowPercents(packet);
        dispatchWindowStates(packet);
        dispatchShiftMode(packet);
        dispatchTyrePressures(packet);
    }

    // ─── powerLevel + OFF→ON cascade ─────────────────────────────

    private void dispatchPowerLevel(CarBodyPacket packet) {
        int newLevel = packet.getmPowerLevel();
        // The null check must come first because the Integer is unboxed for the == 0 comparison.
        // Sequence 0, 2, 2 fires only on the second packet; 2 then 0 fires nothing.
        boolean justBecameOn = (lastPowerLevel != null
                && lastPowerLevel == 0 && newLevel != 0);
        // The state is updated before publishing, so a failed publish still counts the new level
        // for the next transition check.
        lastPowerLevel = newLevel;
        try {
            JSONObject out = new JSONObject();
            out.put("level", newLevel);
            eventDispatcher.publish("bodywork.onPowerLevelChanged", out);
        } catch (JSONException e) {
            DaemonLog.warnWithError(TAG, "powerLevel dispatch failed", e);
        }
        // The callback runs after the level event is published, and a null callback is allowed.
        if (justBecameOn && onVehiclePowerOn != null) {
            onVehiclePowerOn.run();
        }
    }

    // ─── Doors ───────────────────────────────────────────────────

    private void dispatchDoorStates(CarBodyPacket packet) {
        // Area numbers are 1..4 for doors, 5 for hood and 6 for luggage, the same mapping the
        // getDoorState RPC uses. All six states are re-sent on every packet, with no dedup.
        emitDoorState(1, packet.getmDoorStateLeftFront());
        emitDoorState(2, packet.getmDoorStateRightFront());
        emitDoorState(3, packet.getmDoorStateLeftRear());
        emitDoorState(4, packet.getmDoorStateRightRear());
        emitDoorState(5, packet.getmDoorStateHood());
        emitDoorState(6, packet.getmDoorStateLuggage());
    }

    private void emitDoorState(int area, int state) {
        try {
            JSONObject out = new JSONObject();
            out.put("area", area);
            out.put("state", state);
            eventDispatcher.dispatch("bodywork.onDoorStateChanged", out, true);
        } catch (JSONException e) {
            DaemonLog.warnWithError(TAG, "doorState area=" + area + " dispatch failed", e);
        }
    }

    // ─── Windows ─────────────────────────────────────────────────

    private void dispatchWindowStates(CarBodyPacket packet) {
        emitWindowState(1, packet.getmWindowStateLeftFront());
        emitWindowState(2, packet.getmWindowStateRightFront());
        emitWindowState(3, packet.getmWindowStateLeftRear());
        emitWindowState(4, packet.getmWindowStateRightRear());
    }

    private void emitWindowState(int area, int state) {
        try {
            JSONObject out = new JSONObject();
            out.put("area", area);
            out.put("state", state);
            eventDispatcher.dispatch("bodywork.onWindowStateChanged", out, true);
        } catch (JSONException e) {
            DaemonLog.warnWithError(TAG, "windowState area=" + area + " dispatch failed", e);
        }
    }

    private void dispatchWindowPercents(CarBodyPacket packet) {
        // Window percents use the same 1..4 area numbering as window states.
        emitWindowPercent(1, packet.getmWindowOpenPercentLeftFrontR());
        emitWindowPercent(2, packet.getmWindowOpenPercentRightFrontR());
        emitWindowPercent(3, packet.getmWindowOpenPercentLeftRearR());
        emitWindowPercent(4, packet.getmWindowOpenPercentRightRearR());
    }

    private void emitWindowPercent(int area, int percent) {
        try {
            JSONObject out = new JSONObject();
            out.put("area", area);
            out.put("percent", percent);
            eventDispatcher.dispatch("bodywork.onWindowOpenPercentChanged", out, true);
        } catch (JSONException e) {
            DaemonLog.warnWithError(TAG, "windowPercent area=" + area + " dispatch failed", e);
        }
    }

    // ─── Shift mode ──────────────────────────────────────────────

    private void dispatchShiftMode(CarBodyPacket packet) {
        try {
            // The shift mode value is sent under the key "level" on a gearbox event.
            int value = packet.getShiftModeR();
            JSONObject out = new JSONObject();
            out.put("level", value);
            eventDispatcher.publish("gearbox.onGearboxAutoModeTypeChanged", out);
        } catch (JSONException e) {
            DaemonLog.warnWithError(TAG, "shiftMode dispatch failed", e);
        }
    }

    // ─── Tyre pressure (raw → dedup → emit) ──────────────────────

    private void dispatchTyrePressures(CarBodyPacket packet) {
        maybeEmitTyrePressure(1, packet.getTyrePressureValueByTypeLfR());
        maybeEmitTyrePressure(2, packet.getTyrePressureValueByTypeRfR());
        maybeEmitTyrePressure(3, packet.getTyrePressureValueByTypeLbR());
        maybeEmitTyrePressure(4, packet.getTyrePressureValueByTypeRbR());
    }

    private void maybeEmitTyrePressure(int area, float raw) {
        int idx = area - 1;
        // An unchanged raw reading for the wheel stops here, so identical packets emit nothing for
        // tyres.
        if (raw == lastRawTyre[idx]) return;
        // The cache is updated before the positivity check, so a zero or negative reading is
        // remembered but not emitted. The sequence 230, 0, 230 emits 230, nothing, then 230 again.
        lastRawTyre[idx] = raw;
        if (raw <= 0) return;
        emitTyrePressure(area, raw);
    }

    private void emitTyrePressure(int area, float kPa) {
        DaemonLog.info(TAG, "tyre a=" + area + " v=" + kPa);
        try {
            JSONObject out = new JSONObject();
            out.put("area", area);
            // Math.round on a float returns an int rounded to nearest, so 229.6 is sent as 230 and
            // 229.4 as 229.
            out.put("value", Math.round(kPa));
            eventDispatcher.dispatch("tyre.onTyrePressureValueChanged", out, true);
        } catch (JSONException e) {
            DaemonLog.warnWithError(TAG, "tyre a=" + area + " dispatch failed", e);
        }
    }
}
