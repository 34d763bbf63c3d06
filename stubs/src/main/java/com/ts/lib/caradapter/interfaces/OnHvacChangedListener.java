// Stand-in for the vendor car library (a device): HVAC change callback.
package com.ts.lib.caradapter.interfaces;

import com.ts.lib.caradapter.hvac.HvacPacket;

public interface OnHvacChangedListener {
    void onHvacChanged(int zone, int property, HvacPacket packet);
}
