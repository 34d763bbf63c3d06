/*
 * Wraps one CarAdapterManager connection and caches five sub-managers that it fetches by name.
 * connect() gets the adapter singleton, gives it a CarAdapterBinderListener built around this
 * client, and asks it to connect. Each getter returns its cached manager, or fetches and caches
 * one only while isBound() reports the car service bound, and otherwise returns null.
 * attemptReconnect() tears the connection down, clears the cached singleton and every cached
 * reference, and then calls connect() again.
 */
package com.aldalin.talbevo.hal;

import talbevo.cluster.CarAdapterBinderListener;
import talbevo.cluster.DaemonLog;

import android.content.Context;

import com.ts.lib.caradapter.CarAdapterManager;
import com.ts.lib.caradapter.body.CarBodyManager;
import com.ts.lib.caradapter.general.CarGeneralAdapterManager;
import com.ts.lib.caradapter.hvac.HvacAdapterManager;
import com.ts.lib.caradapter.sensor.CarSensorAdapterManager;
import com.ts.lib.caradapter.setting.SettingAdapterManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * CarAdapter client for the on-car HAL plugin.
 *
 * <p>Connects to {@code com.ts.lib.caradapter.CarAdapterManager} and
 * lazily exposes its sub-managers:
 *
 * <ul>
 *   <li>{@link CarBodyManager} (“body”)</li>
 *   <li>{@link CarGeneralAdapterManager} (“general”)</li>
 *   <li>{@link HvacAdapterManager} (“hvac”)</li>
 *   <li>{@link CarSensorAdapterManager} (“sensor”)</li>
 *   <li>{@link SettingAdapterManager} (“setting”)</li>
 * </ul>
 *
 * <p>Sub-managers are only fetched while the car service is bound.
 */
public final class HalCarAdapterClient {

    private static final String TAG = "HalCarAdapterClient";

    private final Context context;
    /**
     * attemptReconnect resets this flag to false, but isBound() asks the adapter directly and
     * never reads it.
     */
    public volatile boolean bound = false;
    /**
     * Each method reads this into a local before use, so a concurrent attemptReconnect that nulls
     * it cannot cause a null dereference between the check and the call.
     */
    private volatile CarAdapterManager carAdapter;

    /**
     * Optional disconnect callback.
     */
    public volatile Runnable onDisconnectCallback;

    public volatile CarBodyManager bodyMgr;
    public volatile CarGeneralAdapterManager generalMgr;
    public volatile HvacAdapterManager hvacMgr;
    public volatile CarSensorAdapterManager sensorMgr;
    public volatile SettingAdapterManager settingMgr;

    public HalCarAdapterClient(Context context) {
        this.context = context;
    }

    /**
     * Reset all CarAdapter internal state and reconnect.
     */
    public void attemptReconnect() {
        DaemonLog.warn(TAG, "hc1");
        CarAdapterManager adapter = carAdapter;
        if (adapter != null) {
            // A failed disconnect is only logged, and the reset still continues.
            try { adapter.disconnect(); } catch (Exception e) {
                DaemonLog.warn(TAG, "disconnect during reconnect: " + e.getMessage());
            }
        }
        // Reset CarAdapterManager singleton via reflection so getInstance()
        // creates a fresh instance.
        try {
            Class<?> cls = CarAdapterManager.class;
            Field[] fields = cls.getDeclaredFields();
            // Only the first static field whose type is CarAdapterManager or a subtype is nulled,
            // because the break stops the scan. If no field matches, nothing is reset and nothing
            // is logged.
            for (Field f : fields) {
                if (Modifier.isStatic(f.getModifiers())
                        && cls.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    f.set(null, null);
                    DaemonLog.info(TAG, "attemptReconnect: nulled singleton field '"
                            + f.getName() + "'");
                    break;
                }
            }
        } catch (Exception e) {
            DaemonLog.warn(TAG, "singleton reset failed: " + e.getMessage());
        }
        // Clear all cached manager references
        carAdapter = null;
        // Clearing the caches makes each getter fetch again from the new adapter instead of
        // returning managers from the old binding.
        sensorMgr = null;
        generalMgr= null;
        bodyMgr   = null;
        hvacMgr   = null;
        settingMgr= null;
        bound     = false;
        connect();
    }

    public void connect() {
        try {
            CarAdapterManager adapter = CarAdapterManager.getInstance(context);
            DaemonLog.info(TAG, "connect: getInstance id=" + System.identityHashCode(adapter));
            this.carAdapter = adapter;

            // The listener receives this client itself and is installed before connect() is
            // called.
            adapter.setOnManagerConnChangedListener(new CarAdapterBinderListener(this));
            adapter.connect();

            DaemonLog.info(TAG, "connect: adapter.connect() called, isCarServiceBound="
                    + adapter.isCarServiceBound());
        } catch (Exception e) {
            // Any failure, including one in getInstance, is only logged. carAdapter may stay null
            // or keep an adapter that never bound, so the getters return null until isBound() is
            // true.
            DaemonLog.logError("connect failed: " + e.getMessage());
        }
    }

    public boolean isBound() {
        CarAdapterManager adapter = carAdapter;
        if (adapter == null) return false;
        try {
            // A throwing binding check counts as unbound, so the getters return null rather than
            // propagate the exception.
            return adapter.isCarServiceBound();
        } catch (Exception e) {
            DaemonLog.warnWithError(TAG, "isCarServiceBound check failed", e);
            return false;
        }
    }

    public CarBodyManager getBodyManager() {
        // This is a lazy fetch. If the fetch throws, the field stays null and null is returned, so
        // the next call retries. Two threads that race here may both fetch, and the last write
        // wins.
        if (bodyMgr != null) return bodyMgr;
        CarAdapterManager adapter = carAdapter;
        if (adapter == null || !isBound()) return null;
        try {
            // If the adapter returns an object of another type, the cast throws a
            // ClassCastException. It is caught as an Exception, logged, and the method returns
            // null.
            bodyMgr = (CarBodyManager) adapter.getCarAdapterManager("body");
        } catch (Exception e) {
            DaemonLog.warnWithError(TAG, "getBodyManager failed", e);
        }
        return bodyMgr;
    }

    public CarGeneralAdapterManager getGeneralManager() {
        if (generalMgr!= null) return generalMgr;
        CarAdapterManager adapter = carAdapter;
        if (adapter == null || !isBound()) return null;
        try {
            // This uses the same fetch pattern as the body manager, keyed by "general".
            generalMgr= (CarGeneralAdapterManager) adapter.getCarAdapterManager("general");
        } catch (Exception e) {
            DaemonLog.warnWithError(TAG, "getGeneralManager failed", e);
        }
        return generalMgr;
    }

    public HvacAdapterManager getHvacManager() {
        if (hvacMgr!= null) return hvacMgr;
        CarAdapterManager adapter = carAdapter;
        if (adapter == null || !isBound()) return null;
        try {
            // This uses the same fetch pattern, keyed by "hvac".
            hvacMgr = (HvacAdapterManager) adapter.getCarAdapterManager("hvac");
        } catch (Exception e) {
            DaemonLog.warnWithError(TAG, "getHvacManager failed", e);
        }
        return hvacMgr;
    }

    public CarSensorAdapterManager getSensorManager() {
        if (sensorMgr != null) return sensorMgr;
        CarAdapterManager adapter = carAdapter;
        if (adapter == null || !isBound()) return null;
        try {
            // This uses the same fetch pattern, keyed by "sensor".
            sensorMgr = (CarSensorAdapterManager) adapter.getCarAdapterManager("sensor");
        } catch (Exception e) {
            DaemonLog.warnWithError(TAG, "getSensorManager failed", e);
        }
        return sensorMgr;
    }

    public SettingAdapterManager getSettingManager() {
        if (settingMgr != null) return settingMgr;
        CarAdapterManager adapter = carAdapter;
        if (adapter == null || !isBound()) return null;
        try {
            // This uses the same fetch pattern, keyed by "setting".
            settingMgr = (SettingAdapterManager) adapter.getCarAdapterManager("setting");
        } catch (Exception e) {
            DaemonLog.warnWithError(TAG, "getSettingManager failed", e);
        }
        return settingMgr;
    }

    public void setOnDisconnectCallback(Runnable callback) {
        // The field is also public and volatile, so a callback assigned directly behaves the same
        // as one set through this method.
        this.onDisconnectCallback = callback;
    }
}
