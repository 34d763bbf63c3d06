// Stand-in for the BYD platform's android.hardware.bydauto (a device): the speed listener base; every callback does nothing.
package android.hardware.bydauto.speed;

public abstract class AbsBYDAutoSpeedListener {
    public void onSpeedChanged(double value) {}
    public void onAccelerateDeepnessChanged(int value) {}
    public void onBrakeDeepnessChanged(int value) {}
}
