// Stand-in for the vendor car library (a device): a copy of the climate values sent with each change.
package com.ts.lib.caradapter.hvac;

public class HvacPacket {
    private final int tempMain, tempDeputy, temperatureUnit, windLevel, acOpenState, windMode, circleMode, defrost;
    private final int[] level;
    private final int[] value;

    HvacPacket(HvacAdapterManager m) {
        tempMain = m.tempMain;
        tempDeputy = m.tempDeputy;
        temperatureUnit = m.temperatureUnit;
        windLevel = m.windLevel;
        acOpenState = m.acOpenState;
        windMode = m.windMode;
        circleMode = m.circleMode;
        defrost = m.defrostFront;
        level = m.getPM2p5Level();
        value = m.getPM2p5Value();
    }

    public int getAcControllerDriverTemp() { return tempMain; }
    public int getAcControllerPassengerTemp() { return tempDeputy; }
    public int getTemperatureUnit() { return temperatureUnit; }
    public int getAcFrontWindLevel() { return windLevel; }
    public int getAcOpenState() { return acOpenState; }
    public int getAcWindMode() { return windMode; }
    public int getAcCircleMode() { return circleMode; }
    public int getAcDefrost() { return defrost; }
    public int getPm2p5LevelIn() { return level[0]; }
    public int getPm2p5LevelOut() { return level[1]; }
    public int getPm2p5ValueIn() { return value[0]; }
    public int getPm2p5ValueOut() { return value[1]; }
    public int getPm2p5CheckStateIn() { return 0; }
    public int getPm2p5CheckStateOut() { return 0; }
}
