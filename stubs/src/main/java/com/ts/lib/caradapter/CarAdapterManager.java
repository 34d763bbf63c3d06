// Stand-in for the vendor car library (a device): the car service entry point, bound on connect().
package com.ts.lib.caradapter;

import android.content.Context;

import com.ts.lib.caradapter.body.CarBodyManager;
import com.ts.lib.caradapter.general.CarGeneralAdapterManager;
import com.ts.lib.caradapter.hvac.HvacAdapterManager;
import com.ts.lib.caradapter.interfaces.OnCarAdapterConnectListener;
import com.ts.lib.caradapter.sensor.CarSensorAdapterManager;
import com.ts.lib.caradapter.setting.SettingAdapterManager;

public class CarAdapterManager {
    private static CarAdapterManager sInstance;

    private volatile boolean bound;
    private OnCarAdapterConnectListener connListener;
    private final CarBodyManager body = new CarBodyManager();
    private final CarGeneralAdapterManager general = new CarGeneralAdapterManager();
    private final HvacAdapterManager hvac = new HvacAdapterManager();
    private final CarSensorAdapterManager sensor = new CarSensorAdapterManager();
    private final SettingAdapterManager setting = new SettingAdapterManager();

    public static synchronized CarAdapterManager getInstance(Context context) {
        if (sInstance == null) sInstance = new CarAdapterManager();
        return sInstance;
    }

    public void setOnManagerConnChangedListener(OnCarAdapterConnectListener listener) {
        connListener = listener;
    }

    public void connect() {
        bound = true;
        if (connListener != null) connListener.onBinderStateChanged(true);
    }

    public void disconnect() {
        bound = false;
        if (connListener != null) connListener.onBinderStateChanged(false);
    }

    public boolean isCarServiceBound() {
        return bound;
    }

    /** "body", "general", "hvac", "sensor" or "setting"; null for any other name. */
    public Object getCarAdapterManager(String name) {
        switch (name) {
            case "body": return body;
            case "general": return general;
            case "hvac": return hvac;
            case "sensor": return sensor;
            case "setting": return setting;
            default: return null;
        }
    }
}
