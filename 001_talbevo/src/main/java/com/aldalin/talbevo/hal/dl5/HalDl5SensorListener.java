/*
 * Forwards each sensor callback as three JSON events, for speed, accelerator depth and brake
 * depth, read from the packet in that order and published through the shared dispatcher. Area and
 * property are not consulted. Each reading has its own try, so a JSON failure on one does not stop
 * the rest.
 */
package com.aldalin.talbevo.hal.dl5;

import talbevo.cluster.DaemonLog;
import talbevo.cluster.HalEventDispatcher;

import com.ts.lib.caradapter.sensor.OnCarSensorChangedListener;
import com.ts.lib.caradapter.sensor.SensorPacket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forwards vehicle sensor data (speed, accelerator and brake deepness) on the
 * DL5 HAL as JSON events.
 */
public final class HalDl5SensorListener implements OnCarSensorChangedListener {

    private static final String TAG = "HalDl5SensorListener";
    private final HalEventDispatcher eventDispatcher;

    public HalDl5SensorListener(HalEventDispatcher eventDispatcher) {
        this.eventDispatcher = eventDispatcher;
    }

    /**
     * This only logs the connection flag; it publishes no event and changes no state.
     */
    public void onCarSensorBinderChanged(boolean status) {
        DaemonLog.info(TAG, "onCarSensorBinderChanged: connected=" + status);
    }

    @Override
    public void onCarSensorStateChanged(int area, int property, SensorPacket packet) {
        // A null packet publishes nothing.
        if (packet == null) {
            return;
        }

        // 1. Speed
        try {
            // The float speed widens to double for JSONObject.put, which throws JSONException for
            // NaN or infinite values. Such a reading is logged, and the accelerator and brake
            // events are still sent.
            float speed = packet.getCurrentSpeedR();
            JSONObject data = new JSONObject();
            data.put("value", speed);
            eventDispatcher.publish("speed.onSpeedChanged", data);
        } catch (JSONException e) {
            DaemonLog.warnWithError(TAG, "speed dispatch failed", e);
        }

        // 2. Accelerate deepness
        try {
            int accel = packet.getAccelerateDeepnessR();
            JSONObject data = new JSONObject();
            data.put("value", accel);
            eventDispatcher.publish("speed.onAccelerateDeepnessChanged", data);
        } catch (JSONException e) {
            DaemonLog.warnWithError(TAG, "accel dispatch failed", e);
        }

        // 3. Brake deepness
        try {
            int brake = packet.getBrakeDeepnessR();
            JSONObject data = new JSONObject();
            data.put("value", brake);
            eventDispatcher.publish("speed.onBrakeDeepnessChanged", data);
        } catch (JSONException e) {
            DaemonLog.warnWithError(TAG, "brake dispatch failed", e);
        }
    }
}
