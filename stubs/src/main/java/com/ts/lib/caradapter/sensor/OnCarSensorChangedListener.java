// Stand-in for the vendor car library (a device): sensor change callback.
package com.ts.lib.caradapter.sensor;

public interface OnCarSensorChangedListener {
    void onCarSensorBinderChanged(boolean connected);

    void onCarSensorStateChanged(int stateType, int sensorType, SensorPacket packet);
}
