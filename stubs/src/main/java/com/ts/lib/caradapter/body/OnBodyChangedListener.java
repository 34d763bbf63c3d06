// Stand-in for the vendor car library (a device): body change callback.
package com.ts.lib.caradapter.body;

public interface OnBodyChangedListener {
    void onBinderStateChanged(boolean connected);

    void onBodyChanged(int stateType, int bodyType, CarBodyPacket packet);
}
