// Stand-in for the vendor car library (a device): battery, fuel and unit values in memory.
package com.ts.lib.caradapter.general;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CarGeneralAdapterManager {
    final List<OnCarGeneralChangedListener> listeners = new CopyOnWriteArrayList<>();
    double elecPercentage = 80.5;
    int fuelPercentage = 60;
    int pressureUnit = 1;

    public void subscribeCarGeneralCallback(OnCarGeneralChangedListener listener) { listeners.add(listener); }
    public void unsubscribeCarGeneralCallback(OnCarGeneralChangedListener listener) { listeners.remove(listener); }

    public double getElecPercentageValue() { return elecPercentage; }
    public int getFuelPercentageValue() { return fuelPercentage; }
    public int getPressureUnit() { return pressureUnit; }
}
