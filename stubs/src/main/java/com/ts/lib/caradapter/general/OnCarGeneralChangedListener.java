// Stand-in for the vendor car library (a device): general (statistic) change callback.
package com.ts.lib.caradapter.general;

public interface OnCarGeneralChangedListener {
    void onCarGeneralBinderChanged(boolean connected);

    void onCarClusterBrightnessChanged(int brightness);

    void onCarGeneralChanged(int stateType, int generalType, GeneralPacket packet);
}
