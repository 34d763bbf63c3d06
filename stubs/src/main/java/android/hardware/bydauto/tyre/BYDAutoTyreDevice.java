// Stand-in for the BYD platform's android.hardware.bydauto (a device): the tyre device, its pressures (kPa) held in memory.
package android.hardware.bydauto.tyre;

import android.content.Context;

public class BYDAutoTyreDevice {
    private static BYDAutoTyreDevice instance;

    public static synchronized BYDAutoTyreDevice getInstance(Context context) {
        if (instance == null) instance = new BYDAutoTyreDevice();
        return instance;
    }

    public static final int TYRE_COMMAND_INVALID_VALUE = 255;
    public static final int TYRE_PRESSURE_VALUE_MIN = 0;
    public static final int TYRE_PRESSURE_VALUE_MAX = 450;
    /** Wheels 1..4: front left, front right, rear left, rear right. */
    private final int[] pressure = {240, 240, 250, 250};

    public int getTyrePressureValue(int area) { return pressure[area - 1]; }
}
