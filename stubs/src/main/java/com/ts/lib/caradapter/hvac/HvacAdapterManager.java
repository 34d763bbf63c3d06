// Stand-in for the vendor car library (a device): climate and PM2.5 values in memory; a setter notifies the listener.
package com.ts.lib.caradapter.hvac;

import com.ts.lib.caradapter.interfaces.OnHvacChangedListener;

public class HvacAdapterManager {
    private volatile OnHvacChangedListener listener;
    int tempMain = 22;
    int tempDeputy = 22;
    int temperatureUnit = 1;
    int windLevel = 3;
    int defrostFront;
    int defrostRear;
    int acOpenState = 1;
    int windMode = 1;
    int circleMode = 1;
    /** {inside, outside} */
    int[] pm2p5Level = {1, 2};
    int[] pm2p5Value = {12, 35};

    public void setOnHvacChangedListener(OnHvacChangedListener l) { listener = l; }
    public void removeHvacChangedListener(OnHvacChangedListener l) { if (listener == l) listener = null; }

    public int getTempratureMain() { return tempMain; }
    public int getTempratureDeputy() { return tempDeputy; }
    public int getTemperatureUnit() { return temperatureUnit; }
    public int getAcWindLevel() { return windLevel; }
    public int getAcDefrostStateFront() { return defrostFront; }
    public int getAcDefrostStateRear() { return defrostRear; }
    public int[] getPM2p5Level() { return pm2p5Level.clone(); }
    public int[] getPM2p5Value() { return pm2p5Value.clone(); }

    public int setAcTemperatureMain(int value) { tempMain = value; return changed(); }
    public int setAcTemperatureDeputy(int value) { tempDeputy = value; return changed(); }
    public int setAcWindLevel(int setSource, int level) { windLevel = level; return changed(); }
    public int setAcDefrostStateFront(int state) { defrostFront = state; return changed(); }
    public int setAcDefrostStateRear(int state) { defrostRear = state; return changed(); }

    private int changed() {
        OnHvacChangedListener l = listener;
        if (l != null) l.onHvacChanged(0, 0, new HvacPacket(this));
        return 0;
    }
}
