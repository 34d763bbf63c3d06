// Stand-in for the vendor car library (a device): a copy of the body values sent with each change.
package com.ts.lib.caradapter.body;

public class CarBodyPacket {
    private final int powerLevel;
    private final int shiftMode;
    private final int[] doorState;
    private final int[] windowState;
    private final int[] windowPercent;
    private final float[] tyrePressure;

    CarBodyPacket(CarBodyManager m) {
        powerLevel = m.powerLevel;
        shiftMode = m.shiftMode;
        doorState = m.doorState.clone();
        windowState = m.windowState.clone();
        windowPercent = m.windowPercent.clone();
        tyrePressure = m.tyrePressure.clone();
    }

    public int getmPowerLevel() { return powerLevel; }
    public int getShiftModeR() { return shiftMode; }
    public int getmDoorStateLeftFront() { return doorState[0]; }
    public int getmDoorStateRightFront() { return doorState[1]; }
    public int getmDoorStateLeftRear() { return doorState[2]; }
    public int getmDoorStateRightRear() { return doorState[3]; }
    public int getmDoorStateHood() { return doorState[4]; }
    public int getmDoorStateLuggage() { return doorState[5]; }
    public int getmWindowStateLeftFront() { return windowState[0]; }
    public int getmWindowStateRightFront() { return windowState[1]; }
    public int getmWindowStateLeftRear() { return windowState[2]; }
    public int getmWindowStateRightRear() { return windowState[3]; }
    public int getmWindowOpenPercentLeftFrontR() { return windowPercent[0]; }
    public int getmWindowOpenPercentRightFrontR() { return windowPercent[1]; }
    public int getmWindowOpenPercentLeftRearR() { return windowPercent[2]; }
    public int getmWindowOpenPercentRightRearR() { return windowPercent[3]; }
    public float getTyrePressureValueByTypeLfR() { return tyrePressure[0]; }
    public float getTyrePressureValueByTypeRfR() { return tyrePressure[1]; }
    public float getTyrePressureValueByTypeLbR() { return tyrePressure[2]; }
    public float getTyrePressureValueByTypeRbR() { return tyrePressure[3]; }
}
