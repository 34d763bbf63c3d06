// Stand-in for the vendor car library (a device): car service binder state callback.
package com.ts.lib.caradapter.interfaces;

public interface OnCarAdapterConnectListener {
    void onBinderStateChanged(boolean connected);
}
