// Stand-in for the vendor car library (a device): the general values sent with a change (none here).
package com.ts.lib.caradapter.general;

public class GeneralPacket {
    public double getElecPercentageValueR() { return 0; }
    public int getFuelPercentageValueR() { return 0; }
    public double getDrivingTimeValueR() { return 0; }
    public int getElecDrivingRangeValueR() { return 0; }
    public int getEVMileageValueS() { return 0; }
    public int getFuelDrivingRangeValueR() { return 0; }
    public int getKeyBatteryLevelR() { return 0; }
    public double getTotalElecConValueR() { return 0; }
    public double getTotalElecConPHMValueR() { return 0; }
    public double getTotalFuelConValueR() { return 0; }
    public double getTotalFuelConPHMValueR() { return 0; }
    public double getTotalMileageValueR() { return 0; }
}
