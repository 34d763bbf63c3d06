// Stand-in for the BYD platform's android.hardware.bydauto (a device): the statistic device, its values held in memory.
package android.hardware.bydauto.statistic;

import android.content.Context;

public class BYDAutoStatisticDevice {
    private static BYDAutoStatisticDevice instance;

    public static synchronized BYDAutoStatisticDevice getInstance(Context context) {
        if (instance == null) instance = new BYDAutoStatisticDevice();
        return instance;
    }

    private double elecPercentage = 80.5;
    private int elecDrivingRange = 320;
    private int totalMileage = 12345;
    private int fuelPercentage = 60;
    private int fuelDrivingRange = 450;

    public double getElecPercentageValue() { return elecPercentage; }
    public int getElecDrivingRangeValue() { return elecDrivingRange; }
    public int getTotalMileageValue() { return totalMileage; }
    public int getFuelPercentageValue() { return fuelPercentage; }
    public int getFuelDrivingRangeValue() { return fuelDrivingRange; }
}
