// Stand-in for the BYD platform's android.hardware.bydauto (a device): the tyre listener base; every callback does nothing.
package android.hardware.bydauto.tyre;

public abstract class AbsBYDAutoTyreListener {
    public void onTyreAirLeakStateChanged(int area, int state) {}
    public void onTyreBatteryStateChanged(int state) {}
    public void onTyrePressureStateChanged(int area, int state) {}
    public void onTyrePressureValueChanged(int area, int value) {}
    public void onTyreSignalStateChanged(int area, int state) {}
    public void onTyreSystemStateChanged(int state) {}
    public void onTyreTemperatureStateChanged(int state) {}
}
