// Stand-in for the vendor car library (a device): body values in memory; a setter notifies the subscribers.
package com.ts.lib.caradapter.body;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CarBodyManager {
    final List<OnBodyChangedListener> listeners = new CopyOnWriteArrayList<>();
    int powerLevel = 2;
    int shiftMode = 1;
    int moonRoofConfig = 1;
    /** Doors 1..6: left front, right front, left rear, right rear, hood, luggage. */
    final int[] doorState = new int[6];
    /** Windows 1..4 (LF, RF, LR, RR); window percents also hold 5 = panel. */
    final int[] windowState = new int[4];
    final int[] windowPercent = new int[5];
    /** Tyres Lf, Rf, Lb, Rb in kPa. */
    final float[] tyrePressure = {240f, 240f, 250f, 250f};

    public void subscribeCarBodyCallback(OnBodyChangedListener listener) { listeners.add(listener); }
    public void unsubscribeBodyCallback(OnBodyChangedListener listener) { listeners.remove(listener); }

    public int getPowerLevel() { return powerLevel; }
    public int getShiftMode() { return shiftMode; }
    public int getMoonRoofConfig() { return moonRoofConfig; }
    public float getTyrePressureValueByTypeLf() { return tyrePressure[0]; }
    public float getTyrePressureValueByTypeRf() { return tyrePressure[1]; }
    public float getTyrePressureValueByTypeLb() { return tyrePressure[2]; }
    public float getTyrePressureValueByTypeRb() { return tyrePressure[3]; }

    public int getDoorState(int area) { return doorState[area - 1]; }
    public int getDoorStateLeftFront() { return doorState[0]; }
    public int getDoorStateRightFront() { return doorState[1]; }
    public int getDoorStateLeftRear() { return doorState[2]; }
    public int getDoorStateRightRear() { return doorState[3]; }
    public int getDoorStateHood() { return doorState[4]; }
    public int getDoorStateLuggage() { return doorState[5]; }

    public int getWindowOpenPercentLeftFront() { return windowPercent[0]; }
    public int getWindowOpenPercentRightFront() { return windowPercent[1]; }
    public int getWindowOpenPercentLeftRear() { return windowPercent[2]; }
    public int getWindowOpenPercentRightRear() { return windowPercent[3]; }
    public int getWindowOpenPercentPanel() { return windowPercent[4]; }

    /** Area 1..4; returns 0 (done), as the car service does. */
    public int setWindowControlState(int area, int state) {
        windowState[area - 1] = state;
        return changed();
    }

    public int setWindowOpenPercentLeftFront(int percent) { return setWindowOpenPercent(0, percent); }
    public int setWindowOpenPercentRightFront(int percent) { return setWindowOpenPercent(1, percent); }
    public int setWindowOpenPercentLeftRear(int percent) { return setWindowOpenPercent(2, percent); }
    public int setWindowOpenPercentRightRear(int percent) { return setWindowOpenPercent(3, percent); }

    private int setWindowOpenPercent(int index, int percent) {
        windowPercent[index] = percent;
        return changed();
    }

    private int changed() {
        CarBodyPacket packet = new CarBodyPacket(this);
        for (OnBodyChangedListener l : listeners) l.onBodyChanged(0, 0, packet);
        return 0;
    }
}
