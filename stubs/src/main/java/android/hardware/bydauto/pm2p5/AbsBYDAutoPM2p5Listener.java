// Stand-in for the BYD platform's android.hardware.bydauto (a device): the PM2.5 listener base; every callback does nothing.
package android.hardware.bydauto.pm2p5;

public abstract class AbsBYDAutoPM2p5Listener {
    public void onPM2p5LevelChanged(int insideLevel, int outsideLevel) {}
    public void onPM2p5ValueChanged(int insideValue, int outsideValue) {}
}
