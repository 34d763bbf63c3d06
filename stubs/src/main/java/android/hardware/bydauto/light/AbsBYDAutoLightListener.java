// Stand-in for the BYD platform's android.hardware.bydauto (a device): the light listener base; every callback does nothing.
package android.hardware.bydauto.light;

public abstract class AbsBYDAutoLightListener {
    public void onTurnLightStateChanged(int id, int state) {}
    public void onTurnLightStateChanged(int value) {}
    public void onTurnLightFlashStateChanged(int value) {}
    public void onAFSSwitchStateChange(int state) {}
    public void onLightAutoSwitchOn() {}
    public void onLightAutoSwitchOff() {}
    public void onLightOn(int type) {}
    public void onLightOff(int type) {}
}
