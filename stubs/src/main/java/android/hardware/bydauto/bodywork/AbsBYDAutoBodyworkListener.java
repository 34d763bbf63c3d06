// Stand-in for the BYD platform's android.hardware.bydauto (a device): the bodywork listener base; every callback does nothing.
package android.hardware.bydauto.bodywork;

public abstract class AbsBYDAutoBodyworkListener {
    public void onDoorStateChanged(int area, int state) {}
    public void onWindowStateChanged(int area, int state) {}
    public void onPowerLevelChanged(int level) {}
    public void onSteeringWheelValueChanged(int key, double value) {}
    public void onMoonRoofConfigChanged(int config) {}
    public void onBatteryVoltageLevelChanged(int level) {}
    public void onWindowOpenPercentChanged(int area, int percent) {}
    public void onAutoSystemStateChanged(int state) {}
    public void onAlarmStateChanged(int state) {}
    public void onFuelElecLowPowerChanged(int state) {}
}
