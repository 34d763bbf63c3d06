// Stand-in for the BYD platform's android.hardware.bydauto (a device): the speed device, its speed held in memory.
package android.hardware.bydauto.speed;

import android.content.Context;

public class BYDAutoSpeedDevice {
    private static BYDAutoSpeedDevice instance;

    public static synchronized BYDAutoSpeedDevice getInstance(Context context) {
        if (instance == null) instance = new BYDAutoSpeedDevice();
        return instance;
    }

    private double currentSpeed = 0;

    public double getCurrentSpeed() { return currentSpeed; }
}
