/*
 * Turns each HVAC change callback into a fixed series of up to eleven JSON events on the shared
 * dispatcher. onHvacChanged does not look at which zone or property changed; it re-reads every
 * field from the packet, so subscribers get the full current state each time. The per-field
 * methods run in a fixed order and share only the dispatcher. Each builds a fresh payload, so
 * nothing carries over between callbacks.
 */
package com.aldalin.talbevo.hal.dl5;

import talbevo.cluster.DaemonLog;
import talbevo.cluster.HalEventDispatcher;

import com.ts.lib.caradapter.hvac.HvacPacket;
import com.ts.lib.caradapter.interfaces.OnHvacChangedListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of {@link OnHvacChangedListener} for the DL5 HAL.
 *
 * <p>Every HVAC packet is translated to JSON and broadcast through
 * {@link HalEventDispatcher}.  Each sub-system (temperature, wind level, AC
 * state, etc.) is dispatched in its own try block so that a JSON failure in
 * one field does not block the others.
 */
public final class HalDl5HvacListener implements OnHvacChangedListener {

    private static final String TAG = "HalDl5HvacListener";

    /**
     * This is the only collaborator, and every event from every dispatch method is published
     * through this one instance.
     */
    private final HalEventDispatcher eventDispatcher;

    public HalDl5HvacListener(HalEventDispatcher eventDispatcher) {
        this.eventDispatcher = eventDispatcher;
    }

    /* ------------------------------------------------------------------
     * OnHvacChangedListener
     * ------------------------------------------------------------------ */

    @Override
    public void onHvacChanged(int zone, int property, HvacPacket packet) {
        // A null packet yields no events at all. Most blocks below catch only JSONException, so a
        // runtime exception from a getter or from publish leaves this method and skips every
        // dispatcher after the one that threw.
        if (packet == null) return;
        dispatchTemperature(packet);
        dispatchTemperatureUnit(packet);
        dispatchWindLevel(packet);
        dispatchAcState(packet);
        dispatchWindMode(packet);
        dispatchCycleMode(packet);
        dispatchDefrost(packet);
        dispatchPm2p5(packet);
    }

    /* ------------------------------------------------------------------
     * Per-field dispatchers
     * ------------------------------------------------------------------ */

    private void dispatchTemperature(HvacPacket p) {
        // Driver and passenger temperatures are sent as two events with the same name and are told
        // apart only by area, 1 for driver and 2 for passenger. For example, a driver reading of
        // 22 gives {"area":1,"value":22}.
        try {
            int driver = p.getAcControllerDriverTemp();
            JSONObject payload = new JSONObject();
            payload.put("area", 1);
            payload.put("value", driver);
            eventDispatcher.publish("ac.onTemperatureChanged", payload);
        } catch (JSONException e) {
            DaemonLog.warnWithError(TAG, "driverTemp dispatch failed", e);
        }
        // This has its own try so that a failure on the driver payload still lets the passenger
        // event go out.
        try {
            int passenger = p.getAcControllerPassengerTemp();
            JSONObject payload = new JSONObject();
            payload.put("area", 2);
            payload.put("value", passenger);
            eventDispatcher.publish("ac.onTemperatureChanged", payload);
        } catch (JSONException e) {
            DaemonLog.warnWithError(TAG, "passengerTemp dispatch failed", e);
        }
    }

    private void dispatchTemperatureUnit(HvacPacket p) {
        // The unit is forwarded as the raw int from the packet, with no mapping.
        try {
            int unit = p.getTemperatureUnit();
            JSONObject payload = new JSONObject();
            payload.put("unit", unit);
            eventDispatcher.publish("ac.onTemperatureUnitChanged", payload);
        } catch (JSONException e) {
            DaemonLog.warnWithError(TAG, "tempUnit dispatch failed", e);
        }
    }

    private void dispatchWindLevel(HvacPacket p) {
        try {
            // Only the front wind level is read, whatever zone the callback reported.
            int level = p.getAcFrontWindLevel();
            JSONObject payload = new JSONObject();
            payload.put("level", level);
            eventDispatcher.publish("ac.onAcWindLevelChanged", payload);
        } catch (JSONException e) {
            DaemonLog.warnWithError(TAG, "windLevel dispatch failed", e);
        }
    }

    private void dispatchAcState(HvacPacket p) {
        // An open state of 1 publishes ac.onAcStarted, while 0 or any negative value publishes
        // ac.onAcStoped. Both carry an empty payload, so the event name alone carries the state.
        // Unlike the other blocks, this one catches Exception, so any runtime failure from the
        // getter or publish is logged here and the later dispatchers still run.
        try {
            int state = p.getAcOpenState();
            if (state > 0) {
                eventDispatcher.publish("ac.onAcStarted", new JSONObject());
            } else {
                eventDispatcher.publish("ac.onAcStoped", new JSONObject());
            }
        } catch (Exception e) {
            DaemonLog.warnWithError(TAG, "acState dispatch failed", e);
        }
    }

    private void dispatchWindMode(HvacPacket p) {
        try {
            int mode = p.getAcWindMode();
            JSONObject payload = new JSONObject();
            payload.put("mode", mode);
            eventDispatcher.publish("ac.onAcWindModeChanged", payload);
        } catch (JSONException e) {
            DaemonLog.warnWithError(TAG, "windMode dispatch failed", e);
        }
    }

    private void dispatchCycleMode(HvacPacket p) {
        try {
            // Wind mode and cycle mode both use the payload key "mode", so subscribers can tell
            // them apart only by the event name.
            int mode = p.getAcCircleMode();
            JSONObject payload = new JSONObject();
            payload.put("mode", mode);
            eventDispatcher.publish("ac.onAcCycleModeChanged", payload);
        } catch (JSONException e) {
            DaemonLog.warnWithError(TAG, "cycleMode dispatch failed", e);
        }
    }

    private void dispatchDefrost(HvacPacket p) {
        try {
            int state = p.getAcDefrost();
            JSONObject payload = new JSONObject();
            // Area is fixed at 0 for this single defrost reading, apart from the 1 and 2 used for
            // the temperature events.
            payload.put("area", 0);
            payload.put("state", state);
            eventDispatcher.publish("ac.onAcDefrostStateChanged", payload);
        } catch (JSONException e) {
            DaemonLog.warnWithError(TAG, "defrost dispatch failed", e);
        }
    }

    private void dispatchPm2p5(HvacPacket p) {
        // Each inside and outside pair becomes one event with its own try, so the three PM2.5
        // events succeed or fail independently. A failure on the level pair still lets the value
        // and check-state events go out.
        try {
            JSONObject levelPayload = new JSONObject();
            levelPayload.put("insideLevel", p.getPm2p5LevelIn());
            levelPayload.put("outsideLevel", p.getPm2p5LevelOut());
            eventDispatcher.publish("pm2p5.onPM2p5LevelChanged", levelPayload);
        } catch (JSONException e) {
            DaemonLog.warnWithError(TAG, "pm2p5 level dispatch failed", e);
        }
        try {
            JSONObject valuePayload = new JSONObject();
            valuePayload.put("insideValue", p.getPm2p5ValueIn());
            valuePayload.put("outsideValue", p.getPm2p5ValueOut());
            eventDispatcher.publish("pm2p5.onPM2p5ValueChanged", valuePayload);
        } catch (JSONException e) {
            DaemonLog.warnWithError(TAG, "pm2p5 value dispatch failed", e);
        }
        try {
            JSONObject checkPayload = new JSONObject();
            checkPayload.put("insideState", p.getPm2p5CheckStateIn());
            checkPayload.put("outsideState", p.getPm2p5CheckStateOut());
            eventDispatcher.publish("pm2p5.onPM2p5CheckStateChanged", checkPayload);
        } catch (JSONException e) {
            DaemonLog.warnWithError(TAG, "pm2p5 check dispatch failed", e);
        }
    }
}
