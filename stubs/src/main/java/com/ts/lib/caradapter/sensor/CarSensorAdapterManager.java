// Stand-in for the vendor car library (a device): the speed value in memory.
package com.ts.lib.caradapter.sensor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CarSensorAdapterManager {
    final List<OnCarSensorChangedListener> listeners = new CopyOnWriteArrayList<>();
    float currentSpeed = 0f;

    public void registerSensorCallback(OnCarSensorChangedListener listener) { listeners.add(listener); }
    public void unregisterSensorCallback(OnCarSensorChangedListener listener) { listeners.remove(listener); }

    public float getCurrentSpeed() { return currentSpeed; }
}
