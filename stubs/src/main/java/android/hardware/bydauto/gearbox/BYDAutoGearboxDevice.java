// Stand-in for the BYD platform's android.hardware.bydauto (a device): the gearbox device, its auto mode type held in memory.
package android.hardware.bydauto.gearbox;

import android.content.Context;

public class BYDAutoGearboxDevice {
    private static BYDAutoGearboxDevice instance;
    private int autoModeType = 1;

    public static synchronized BYDAutoGearboxDevice getInstance(Context context) {
        if (instance == null) instance = new BYDAutoGearboxDevice();
        return instance;
    }

    public void registerListener(AbsBYDAutoGearboxListener listener) {}

    public int getGearboxAutoModeType() { return autoModeType; }
}
