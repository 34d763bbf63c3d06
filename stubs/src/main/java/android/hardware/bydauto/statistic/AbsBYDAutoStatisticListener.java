// Stand-in for the BYD platform's android.hardware.bydauto (a device): the statistic listener base; every callback does nothing.
package android.hardware.bydauto.statistic;

public abstract class AbsBYDAutoStatisticListener {
    public void onElecPercentageChanged(double value) {}
    public void onFuelPercentageChanged(int value) {}
    public void onTotalMileageValueChanged(int value) {}
    public void onElecDrivingRangeChanged(int value) {}
    public void onFuelDrivingRangeChanged(int value) {}
}
