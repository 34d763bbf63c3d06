// Stand-in for the BYD platform's android.hardware.bydauto (a device): the AC listener base; every callback does nothing.
package android.hardware.bydauto.ac;

public abstract class AbsBYDAutoAcListener {
    public void onAcCompressorManualSignChanged(int sign) {}
    public void onAcCompressorModeChanged(int mode) {}
    public void onAcCtrlModeChanged(int mode) {}
    public void onAcCycleModeChanged(int mode) {}
    public void onAcDefrostStateChanged(int area, int state) {}
    public void onAcRearStarted() {}
    public void onAcRearStoped() {}
    public void onAcStarted() {}
    public void onAcStoped() {}
    public void onAcVentilationStateChanged(int state) {}
    public void onAcWindLevelChanged(int level) {}
    public void onAcWindLevelManualSignChanged(int sign) {}
    public void onAcWindModeChanged(int mode) {}
    public void onAcWindModeManualSignChanged(int sign) {}
    public void onAcWindModeShownStateChanged(int state) {}
    public void onTemperatureChanged(int area, int value) {}
    public void onTemperatureUnitChanged(int unit) {}
}
