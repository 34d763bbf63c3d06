// Stand-in for the BYD platform's android.hardware.bydauto (a device): the gearbox listener base; every callback does nothing.
package android.hardware.bydauto.gearbox;

public abstract class AbsBYDAutoGearboxListener {
    public void onGearboxAutoModeTypeChanged(int level) {}
}
