// Stand-in for the BYD platform's android.hardware.bydauto (a device): the PM2.5 device, its {inside, outside} readings held in memory.
package android.hardware.bydauto.pm2p5;

import android.content.Context;

public class BYDAutoPM2p5Device {
    private static BYDAutoPM2p5Device instance;

    public static synchronized BYDAutoPM2p5Device getInstance(Context context) {
        if (instance == null) instance = new BYDAutoPM2p5Device();
        return instance;
    }

    private final int[] level = {1, 2};
    private final int[] value = {12, 35};

    public int[] getPM2p5Level() { return level.clone(); }
    public int[] getPM2p5Value() { return value.clone(); }
}
