// Stand-in for the BYD platform's android.hardware.bydauto (a device): the AC device, its temperature unit held in memory.
package android.hardware.bydauto.ac;

import android.content.Context;

public class BYDAutoAcDevice {
    private static BYDAutoAcDevice instance;

    public static synchronized BYDAutoAcDevice getInstance(Context context) {
        if (instance == null) instance = new BYDAutoAcDevice();
        return instance;
    }

    private int temperatureUnit = 1;

    public int getTemperatureUnit() { return temperatureUnit; }
}
